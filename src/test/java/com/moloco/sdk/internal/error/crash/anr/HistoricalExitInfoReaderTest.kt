/*
 * Checks that HistoricalExitInfoReader turns the activity manager's historical exit records into
 * its own records, opening each trace only when the provider is called. Records come from
 * Robolectric's shadow activity manager via addRecord. The other tests give a reader an API level
 * of 29, a context whose system-service lookup throws, or a shadow whose trace stream fails to
 * open, each ending in an empty list or a null trace instead of an exception.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.ContextWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowApplicationExitInfo
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class HistoricalExitInfoReaderTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Registers one ANR exit record with a fixed description, timestamp 1234 and importance 100;
     * trace may be null for tests that never read it.
     */
    private fun addRecord(trace: InputStream?) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR)
                .setDescription("anr")
                .setTimestamp(1234L)
                .setImportance(100)
                .setTraceInputStream(trace)
                .build(),
        )
    }

    @Test
    fun readsExitRecordsWithTraceOnDemand() {
        addRecord("\"main\" prio=5 tid=1 Runnable\n".byteInputStream())

        // 5 is the most records asked for; one was added, so one comes back.
        val records = HistoricalExitInfoReader(context).getExitReasons(5)

        assertEquals(1, records.size)
        val record = records[0]
        assertEquals(ApplicationExitInfo.REASON_ANR, record.reason)
        assertEquals(1234L, record.timestamp)
        assertEquals(100, record.importance)
        assertEquals("anr", record.description)
        // The provider opens the stream when called and yields the thread dump text unchanged.
        assertEquals("\"main\" prio=5 tid=1 Runnable\n", record.traceInputStreamProvider()!!.reader().readText())
    }

    @Test
    fun belowApi30GivesNoRecords() {
        addRecord(null)
        // The lambda supplies the API level; at 29 the reader returns nothing even though a record
        // exists.
        assertTrue(HistoricalExitInfoReader(context) { 29 }.getExitReasons(5).isEmpty())
    }

    @Test
    fun failingSystemCallGivesNoRecords() {
        val failing = object : ContextWrapper(context) {
            // Every system-service lookup throws, as when access is denied.
            override fun getSystemService(name: String): Any = throw SecurityException("denied")
        }
        assertTrue(HistoricalExitInfoReader(failing).getExitReasons(5).isEmpty())
    }

    @Test
    @Config(shadows = [UnreadableTraceExitInfo::class])
    fun traceThatFailsToOpenGivesNull() {
        addRecord(null)
        // An IOException from opening the trace becomes a null stream from the provider, not a
        // thrown error.
        assertNull(HistoricalExitInfoReader(context).getExitReasons(1).single().traceInputStreamProvider())
    }
}

/** An exit record whose trace file can't be opened, as when the system has already removed it. */
@Implements(ApplicationExitInfo::class)
class UnreadableTraceExitInfo : ShadowApplicationExitInfo() {
    /**
     * Replaces ApplicationExitInfo.getTraceInputStream only in the test that lists this shadow in
     * its Config.
     */
    @Implementation
    override fun getTraceInputStream(): InputStream = throw IOException("trace removed")
}
