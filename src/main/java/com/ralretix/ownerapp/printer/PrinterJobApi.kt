/*
 * Server calls for the print-job lifecycle: fetching pending jobs, moving one job through claim,
 * printing, and write-ok or one of two failure reports, plus a device heartbeat.
 */
package com.ralretix.ownerapp.printer

import java.io.IOException
import org.json.JSONException

interface PrinterJobApi {
    @Throws(IOException::class, JSONException::class)
    fun fetchPendingJobs(limit: Int = 10): List<PrintJob>

    @Throws(IOException::class)
    fun claim(printJobId: String)

    @Throws(IOException::class)
    fun markPrinting(printJobId: String)

    @Throws(IOException::class)
    fun markWriteOk(printJobId: String)

    /**
     * PrintJobProcessor sends this when the write failed without UnknownAfterWriteException, and
     * markUnknownAfterWrite when it failed with one.
     */
    @Throws(IOException::class, JSONException::class)
    fun markFailedBeforeWrite(printJobId: String, reason: String)

    @Throws(IOException::class, JSONException::class)
    fun markUnknownAfterWrite(printJobId: String, reason: String)

    @Throws(IOException::class, JSONException::class)
    fun heartbeat(
        deviceName: String,
        appVersion: String,
        printerHost: String,
        printerPort: Int,
        businessId: String? = null
    )
}
