/*
 * A source of the app's recent process exit records, each with its trace opened only on demand.
 */
package com.moloco.sdk.internal.error.crash.anr

import java.io.InputStream

internal interface ExitInfoSource {

    fun getExitReasons(maxCount: Int): List<ExitInfoRecord>

    data class ExitInfoRecord(
        val reason: Int,
        val timestamp: Long,
        val importance: Int,
        val description: String?,
        val traceInputStreamProvider: () -> InputStream?,
    )
}
