/*
 * Runs one polling pass that prints pending server jobs and keeps a local ledger and server status
 * in step. processOnce first retries outstanding acks, then fetches up to limit jobs; errors from
 * that fetch propagate to the caller. For each job it claims locally, reports claim and printing
 * to the server, writes the rendered bytes, then records the local print and the server ack.
 * Server failures before the write release the local claim. Write failures mark the job failed. A
 * printed job whose write-ok fails stays ack-pending for the next pass.
 */
package com.ralretix.ownerapp.printer

import java.io.IOException
import org.json.JSONException

class PrintJobProcessor(
    private val ledger: PrintJobLedger,
    private val api: PrinterJobApi,
    private val payloadFor: (OrderTicket) -> ByteArray,
    private val writeToPrinter: (ByteArray) -> Unit,
    private val updateStatus: (String) -> Unit = {}
) {
    @Throws(IOException::class, JSONException::class)
    fun processOnce(limit: Int = 10): Int {
        flushPendingAcks()
        val jobs = api.fetchPendingJobs(limit = limit)
        if (jobs.isEmpty()) {
            updateStatus("대기 중: 새 주문표 없음")
            return 0
        }
        var printed = 0
        for (job in jobs) {
            // A false result skips the job before any server call is made.
            if (!ledger.tryClaim(job.printJobId)) continue
            val claimResult = runCatching { api.claim(job.printJobId) }
            if (claimResult.isFailure) {
                ledger.releaseClaim(job.printJobId)
                updateStatus("서버 claim 실패: ${job.orderTicket.callId}")
                continue
            }
            val printingResult = runCatching { api.markPrinting(job.printJobId) }
            if (printingResult.isFailure) {
                ledger.releaseClaim(job.printJobId)
                updateStatus("서버 printing 보고 실패: ${job.orderTicket.callId}")
                continue
            }
            val writeResult = runCatching { writeToPrinter(payloadFor(job.orderTicket)) }
            if (writeResult.isFailure) {
                val error = writeResult.exceptionOrNull()
                ledger.markFailed(job.printJobId)
                // This exception means bytes may already have been sent, so the server gets a
                // different report than for a failure before writing.
                if (error is UnknownAfterWriteException) {
                    runCatching {
                        api.markUnknownAfterWrite(
                            job.printJobId,
                            error.message ?: "unknown_after_write"
                        )
                    }
                } else {
                    runCatching {
                        api.markFailedBeforeWrite(
                            job.printJobId,
                            error?.message ?: "printer_write_failed"
                        )
                    }
                }
                val errorMessage = error?.message ?: "printer_write_failed"
                updateStatus("출력 실패: $errorMessage")
                continue
            }
            printed += 1
            ledger.markPrintedLocal(job.printJobId)
            // Ack-pending is recorded before the server call, so a failed markWriteOk leaves the
            // job for flushPendingAcks to retry.
            ledger.markAckPending(job.printJobId)
            val writeOkResult = runCatching { api.markWriteOk(job.printJobId) }
            if (writeOkResult.isSuccess) {
                ledger.markAcked(job.printJobId)
                updateStatus("출력 완료: ${job.orderTicket.businessName} ${job.orderTicket.callId}")
            }
            if (writeOkResult.isFailure) {
                updateStatus("출력 완료, 서버 write-ok 재시도 대기: ${job.orderTicket.callId}")
            }
        }
        return printed
    }

    // Retries write-ok reports for jobs that were printed but not yet acknowledged by the server.
    fun flushPendingAcks() {
        ledger.pendingAckIds().forEach { printJobId ->
            runCatching {
                api.markWriteOk(printJobId)
                // This runs only if markWriteOk did not throw. Failures are swallowed, and the id
                // stays pending.
                ledger.markAcked(printJobId)
            }
        }
    }
}
