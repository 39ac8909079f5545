/*
 * Turns thread dump text, read line by line, into ThreadInfo records that hold parsed StackFrames.
 * parseThreadDump streams a BufferedReader's lines into parseLines. parseLines keeps one pending
 * thread header with its frame list and commits it through flushThread whenever a new header
 * appears or the input ends. A read IOException is passed to onReadError, and the threads gathered
 * up to that point are still returned. findMainThread then picks the first thread named main from
 * that list.
 */
package com.moloco.sdk.internal.error.crash.anr

import java.io.BufferedReader
import java.io.IOException

/**
 * Parses thread dump text into threads and their stack frames. When a thread limit is given, the
 * first "main" thread is always kept and at most that many other threads with frames are kept.
 */
internal class ThreadDumpParser {

    fun parseThreadDump(
        reader: BufferedReader,
        maxThreads: Int,
        maxFrames: Int,
        frameMatcher: (String) -> Boolean,
        onReadError: (IOException) -> Unit,
    ): List<ThreadInfo> {
        return parseLines(reader.lineSequence(), maxThreads, maxFrames, frameMatcher, onReadError)
    }

    fun parseLines(
        lines: Sequence<String>,
        maxThreads: Int?,
        maxFrames: Int,
        frameMatcher: (String) -> Boolean,
        onReadError: (IOException) -> Unit,
    ): List<ThreadInfo> {
        val threads = ArrayList<ThreadInfo>()
        // Lines before the first header match are skipped, because no thread is pending yet.
        var pendingHeader: MatchResult? = null
        var frames = mutableListOf<StackFrame>()
        var hasMatchedFrame = false
        var pendingIsMainThread = false
        var foundMainThread = false
        var emittedNonMainThreads = 0
        // Per-thread frame limit, set again at every header.
        var frameCapacityForCurrentThread = Int.MAX_VALUE

        fun flushThread() {
            pendingHeader?.let { header ->
                val thread = ThreadInfo(
                    name = header.groupValues[1],
                    threadId = header.groupValues[2].toLongOrNull() ?: -1L,
                    state = header.groupValues[3],
                    frames = frames,
                    hasMatchedFrame = hasMatchedFrame,
                )
                // With no limit every thread is kept, including frameless ones. With a limit, only
                // the first main thread bypasses the frame and count checks; a later "main" counts
                // as an ordinary thread.
                if (maxThreads == null) {
                    threads += thread
                } else if (thread.name == "main" && !foundMainThread) {
                    foundMainThread = true
                    threads += thread
                } else if (thread.frames.isNotEmpty() && emittedNonMainThreads < maxThreads) {
                    emittedNonMainThreads++
                    threads += thread
                }
            }
            // This reset runs even when a thread was dropped. frames gets a new list so a
            // committed ThreadInfo keeps its own list.
            pendingHeader = null
            frames = mutableListOf()
            hasMatchedFrame = false
            pendingIsMainThread = false
        }

        try {
            for (line in lines) {
                val header = threadHeaderRegex.find(line)
                if (header != null) {
                    flushThread()
                    // Stop early once main is kept and the quota is full. For example, with
                    // maxThreads 2, reading ends at the header that follows main plus two kept
                    // threads.
                    if (maxThreads != null && foundMainThread && emittedNonMainThreads >= maxThreads) {
                        return threads
                    }
                    pendingHeader = header
                    pendingIsMainThread = header.groupValues[1] == "main" && !foundMainThread
                    frameCapacityForCurrentThread = when {
                        maxThreads == null -> Int.MAX_VALUE
                        pendingIsMainThread -> maxFrames
                        // Once the quota is full but main is still unseen, other threads collect
                        // no frames, and flushThread drops them for being empty.
                        emittedNonMainThreads >= maxThreads -> 0
                        else -> maxFrames
                    }
                    continue
                }
                if (pendingHeader == null) continue
                // For the main thread, lines are still scanned past the cap so hasMatchedFrame can
                // be set. For example, with maxFrames 5, a match at frame 8 sets the flag but is
                // not stored.
                if (frames.size < frameCapacityForCurrentThread || pendingIsMainThread) {
                    val frame = frameRegex.find(line) ?: continue
                    if (pendingIsMainThread && !hasMatchedFrame && frameMatcher(frame.groupValues[1])) {
                        hasMatchedFrame = true
                    }
                    if (frames.size < frameCapacityForCurrentThread) {
                        val rawFileAndLine = frame.groupValues[3]
                        val fileAndLine = locationRegex.find(rawFileAndLine)
                        // "Foo.kt:42" gives Foo.kt and 42, "Foo.kt" gives Foo.kt with no line, and
                        // "Native Method" gives null for both. A negative line such as -2 becomes
                        // null.
                        val fileName = when {
                            fileAndLine != null -> fileAndLine.groupValues[1]
                            rawFileAndLine.isBlank() ||
                                rawFileAndLine == "Native Method" ||
                                rawFileAndLine == "Unknown Source" -> null
                            else -> rawFileAndLine
                        }
                        frames.add(
                            StackFrame(
                                className = frame.groupValues[1],
                                methodName = frame.groupValues[2],
                                fileName = fileName,
                                lineNumber = fileAndLine?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 0 },
                            ),
                        )
                    }
                }
            }
        } catch (exception: IOException) {
            // Reading stops here, but the pending thread is still flushed below.
            onReadError(exception)
        }

        flushThread()
        return threads
    }

    fun findMainThread(threads: List<ThreadInfo>): ThreadInfo? {
        return threads.firstOrNull { it.name == "main" }
    }

    data class ThreadInfo(
        val name: String,
        val threadId: Long,
        val state: String,
        val frames: List<StackFrame>,
        val hasMatchedFrame: Boolean,
    )

    data class StackFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    private companion object {
        /**
         * Groups are name, tid and state. For example, `"main" prio=5 tid=1 Runnable` yields main,
         * 1 and Runnable.
         */
        val threadHeaderRegex = Regex("""^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)""")
        val frameRegex = Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")
        val locationRegex = Regex("""^(.+):(-?\d+)$""")
    }
}
