/*
 * Example for the exit records: the system records one ANR exit with a thread dump as its trace,
 * and the caller reads it back with HistoricalExitInfoReader and parses it with ThreadDumpParser.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/**
 * Robolectric's ShadowActivityManager holds the exit records that the reader gets back.
 */
@RunWith(RobolectricTestRunner::class)
class ExitInfoExample {

    /**
     * trimMargin strips each line up to and including the bar and drops the blank first and last
     * lines. The result holds three thread blocks separated by blank lines: main with four frames,
     * the dispatcher with two, and the signal catcher with none.
     */
    private val dump = """
        |----- pid 4242 at 2026-12-17 10:00:00 -----
        |"main" prio=5 tid=1 Blocked
        |  at android.os.MessageQueue.nativePollOnce(Native Method)
        |  at android.os.Looper.loop(Looper.java:288)
        |  at android.app.ActivityThread.main(ActivityThread.java:7918)
        |  at com.moloco.sdk.ads.Renderer.draw(Renderer.kt:42)
        |
        |"OkHttp Dispatcher" daemon prio=5 tid=14 Waiting
        |  at java.lang.Object.wait(Native Method)
        |  at okhttp3.Dispatcher.run(Dispatcher.kt:120)
        |
        |"Signal Catcher" daemon prio=10 tid=3 Runnable
        |
    """.trimMargin()

    @Test
    fun run() {
        // The system's part: one ANR exit record with the dump as its trace.
        val context = RuntimeEnvironment.getApplication()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // setTraceInputStream makes the dump the record's trace, so traceInputStreamProvider below
        // returns a stream over these same bytes.
        shadowOf(activityManager).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR)
                .setDescription("Input dispatching timed out")
                .setTimestamp(1_765_000_000_000L)
                .setTraceInputStream(dump.byteInputStream())
                .build(),
        )

        // The caller's part.
        val records = HistoricalExitInfoReader(context).getExitReasons(5)
        // first throws NoSuchElementException if no record has the ANR reason.
        val anr = records.first { it.reason == ApplicationExitInfo.REASON_ANR }
        println("exit record: reason=${anr.reason} (ANR) description=${anr.description}")
        val parser = ThreadDumpParser()
        // The !! throws if the record has no trace stream, and use closes the reader even when
        // parsing throws. The lambda marks frames whose text starts with the package prefix, and
        // read errors are only printed.
        val threads = anr.traceInputStreamProvider()!!.bufferedReader().use { reader ->
            parser.parseThreadDump(reader, 1, 3, { it.startsWith("com.moloco.") }) { println("read error: $it") }
        }
        for (thread in threads) {
            println("thread \"${thread.name}\" tid=${thread.threadId} ${thread.state}")
            thread.frames.forEach { println("    at ${it.className}.${it.methodName} (${it.fileName}:${it.lineNumber})") }
        }
        // findMainThread can return null, hence the safe calls when printing.
        val main = parser.findMainThread(threads)
        println("main thread: ${main?.name}, matched frame: ${main?.hasMatchedFrame}")
    }
}
