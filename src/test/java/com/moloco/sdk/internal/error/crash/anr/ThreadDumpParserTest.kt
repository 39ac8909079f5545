/*
 * Checks how ThreadDumpParser splits a text thread dump into threads and stack frames: each quoted
 * header line starts a thread with its name, tid and state, and each "at" line adds a frame. The
 * parse helper feeds lines straight to parseLines, while other tests go through parseThreadDump
 * with a BufferedReader. Calls pass a thread limit, a per-thread frame limit, a class-name matcher
 * and an IOException handler, and the tests show how the limits and the main thread interact.
 */
package com.moloco.sdk.internal.error.crash.anr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.BufferedReader
import java.io.IOException
import java.io.Reader

class ThreadDumpParserTest {

    private val parser = ThreadDumpParser()
    private val noMatch: (String) -> Boolean = { false }
    /**
     * Any read error reported to this handler fails the test; the read-error test passes its own.
     */
    private val failOnError: (IOException) -> Unit = { throw AssertionError(it) }

    /**
     * trimIndent strips the shared leading spaces of the raw strings; maxFrames defaults to 10 and
     * the matcher to one that never matches.
     */
    private fun parse(text: String, maxThreads: Int?, maxFrames: Int = 10, matcher: (String) -> Boolean = noMatch) =
        parser.parseLines(text.trimIndent().lineSequence(), maxThreads, maxFrames, matcher, failOnError)

    @Test
    fun parsesThreadsAndFindsMain() {
        val dump = """
            "Worker" daemon prio=5 tid=7 Waiting
              at java.lang.Object.wait(Native Method)
            "main" prio=5 tid=1 Runnable
              at android.os.Looper.loop(Looper.java:288)
        """.trimIndent()
        val threads = parser.parseThreadDump(BufferedReader(dump.reader()), 5, 10, noMatch, failOnError)

        assertEquals(listOf("Worker", "main"), threads.map { it.name })
        // The header's tid=7 becomes the id and its last word the state.
        assertEquals(7L, threads[0].threadId)
        assertEquals("Waiting", threads[0].state)
        val main = parser.findMainThread(threads)!!
        assertEquals(1L, main.threadId)
        assertEquals(ThreadDumpParser.StackFrame("android.os.Looper", "loop", "Looper.java", 288), main.frames.single())
    }

    @Test
    fun threadQuotaKeepsFirstMainAndDropsFramelessThreads() {
        val dump = """
            "Empty" prio=5 tid=2 Waiting
            "A" prio=5 tid=3 Waiting
              at a.A.run(A.kt:1)
            "B" prio=5 tid=4 Waiting
              at b.B.run(B.kt:1)
            "main" prio=5 tid=1 Runnable
            "main" prio=5 tid=9 Runnable
              at c.C.run(C.kt:1)
        """
        // Frameless "Empty" is dropped, "A" fills the quota of 1, "B" collects nothing, the first
        // main is kept even without frames, and reading stops at the next header.
        assertEquals(listOf("A", "main"), parse(dump, 1).map { it.name })
        // Of the two main headers only tid 1 is kept; with a limit of 3, A, B and the tid 9 main
        // fill the quota and the first main is kept beside them, four threads in all.
        assertEquals(listOf(1L), parse(dump, 1).filter { it.name == "main" }.map { it.threadId })
        // A later "main" counts as an ordinary thread.
        assertEquals(listOf(3L, 4L, 1L, 9L), parse(dump, 3).map { it.threadId })
        // Without a limit every thread is kept, frameless ones too.
        assertEquals(5, parse(dump, null).size)
    }

    @Test
    fun frameCapStillScansMainForMatcher() {
        val dump = """
            "main" prio=5 tid=1 Runnable
              at a.A.one(A.kt:1)
              at a.A.two(A.kt:2)
              at com.ads.Sdk.call(Sdk.kt:3)
            "Other" prio=5 tid=2 Runnable
              at a.A.one(A.kt:1)
              at com.ads.Sdk.call(Sdk.kt:3)
        """
        // Keeps at most 2 frames per thread and matches class names starting with com.ads.
        val threads = parse(dump, 5, maxFrames = 2) { it.startsWith("com.ads.") }

        assertEquals(2, threads[0].frames.size)
        // main's matching frame is third, past the cap, yet it still sets the flag.
        assertTrue(threads[0].hasMatchedFrame)
        assertEquals(2, threads[1].frames.size)
        // Other's second, kept frame would match, yet the flag stays false, so here only main is
        // checked against the matcher.
        assertFalse(threads[1].hasMatchedFrame)
    }

    @Test
    fun parsesFileAndLine() {
        val dump = """
            "main" prio=5 tid=1 Runnable
              at a.A.withLine(Foo.kt:42)
              at a.A.noLine(Foo.kt)
              at a.A.nativeOne(Native Method)
              at a.A.negative(Foo.kt:-2)
        """
        val frames = parse(dump, null).single().frames

        // A file without a line keeps the file, Native Method gives no file, and a negative line
        // still keeps the file.
        assertEquals(listOf("Foo.kt", "Foo.kt", null, "Foo.kt"), frames.map { it.fileName })
        // Only the positive 42 survives as a line number; a missing or negative one becomes null.
        assertEquals(listOf(42, null, null, null), frames.map { it.lineNumber })
    }

    @Test
    fun readErrorKeepsThreadsGatheredSoFar() {
        val lines = "\"main\" prio=5 tid=1 Runnable\n  at a.A.run(A.kt:1)\n"
        val failing = object : Reader() {
            private val text = lines.reader()
            override fun read(buffer: CharArray, offset: Int, length: Int): Int {
                val n = text.read(buffer, offset, length)
                // Gives the text, then throws instead of reporting end of stream, so the parser
                // meets the error after the last line.
                if (n < 0) throw IOException("disk gone")
                return n
            }
            override fun close() {}
        }
        var reported: IOException? = null

        // This handler records the error instead of failing, so the test can check both the
        // threads and the report.
        val threads = parser.parseThreadDump(BufferedReader(failing), 5, 10, noMatch) { reported = it }

        assertEquals("main", threads.single().name)
        assertEquals(1, threads.single().frames.size)
        // The thread and its one frame read before the failure are still returned.
        assertEquals("disk gone", reported?.message)
    }
}
