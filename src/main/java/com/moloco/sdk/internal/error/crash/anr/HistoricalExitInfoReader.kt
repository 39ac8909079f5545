/*
 * Collects the app's recent process exit records from the system and converts them into
 * ExitInfoSource records whose trace stream is opened only on demand. getExitReasons checks the
 * level returned by sdkIntProvider, which defaults to the device's build level, and then delegates
 * to queryExitReasons, turning any thrown exception into an empty list.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.InputStream

/**
 * Reads historical process exit reasons on API 30+. On older devices, or when the system APIs are
 * unavailable, it returns an empty list.
 */
internal class HistoricalExitInfoReader(
    private val context: Context,
    private val sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT },
) : ExitInfoSource {

    override fun getExitReasons(maxCount: Int): List<ExitInfoSource.ExitInfoRecord> {
        // Ask for no records below API 30 (R), because getHistoricalProcessExitReasons does not
        // exist there.
        if (sdkIntProvider() < Build.VERSION_CODES.R) return emptyList()
        return runCatching { queryExitReasons(maxCount) }.getOrDefault(emptyList())
    }

    fun queryExitReasons(maxCount: Int): List<ExitInfoSource.ExitInfoRecord> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        // A null package name means the calling app's own package, and pid 0 means all of its
        // processes, so maxCount alone caps the result.
        return activityManager.getHistoricalProcessExitReasons(null, 0, maxCount).map { info ->
            ExitInfoSource.ExitInfoRecord(
                reason = info.reason,
                timestamp = info.timestamp,
                importance = info.importance,
                description = info.description,
                traceInputStreamProvider = { readTraceStream(info) },
            )
        }
    }

    private companion object {
        /**
         * Any failure while opening the trace yields null, so the provider never throws to its
         * caller.
         */
        fun readTraceStream(info: ApplicationExitInfo): InputStream? =
            runCatching { info.traceInputStream }.getOrNull()
    }
}
