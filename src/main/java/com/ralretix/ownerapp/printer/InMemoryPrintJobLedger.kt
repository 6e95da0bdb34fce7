/*
 * Keeps print-job states in an insertion-ordered map keyed by job id, with no persistence.
 * tryClaim admits an id only once. The mark methods then record later states, and pendingAckIds
 * lists the ids waiting for acknowledgement.
 */
package com.ralretix.ownerapp.printer

class InMemoryPrintJobLedger : PrintJobLedger {
    private val states = linkedMapOf<String, PrintJobState>()

    override fun tryClaim(printJobId: String): Boolean {
        if (states[printJobId] != null) return false
        states[printJobId] = PrintJobState.CLAIMED
        return true
    }

    override fun markPrintedLocal(printJobId: String) {
        states[printJobId] = PrintJobState.PRINTED_LOCAL
    }

    override fun markAckPending(printJobId: String) {
        // Only a job already printed locally moves to ACK_PENDING; any other state, including an
        // unknown id, is left unchanged.
        if (states[printJobId] == PrintJobState.PRINTED_LOCAL) {
            states[printJobId] = PrintJobState.ACK_PENDING
        }
    }

    override fun markAcked(printJobId: String) {
        states[printJobId] = PrintJobState.ACKED
    }

    override fun markFailed(printJobId: String) {
        states[printJobId] = PrintJobState.FAILED
    }

    override fun releaseClaim(printJobId: String) {
        // Removing only a CLAIMED entry lets that id be claimed again, while a job that got
        // further stays recorded.
        if (states[printJobId] == PrintJobState.CLAIMED) {
            states.remove(printJobId)
        }
    }

    override fun isPrintedLocal(printJobId: String): Boolean {
        // ACK_PENDING and ACKED also count as printed, since both follow local printing.
        return states[printJobId] in setOf(
            PrintJobState.PRINTED_LOCAL,
            PrintJobState.ACK_PENDING,
            PrintJobState.ACKED,
        )
    }

    override fun isAckPending(printJobId: String): Boolean {
        return states[printJobId] == PrintJobState.ACK_PENDING
    }

    override fun pendingAckIds(): Set<String> {
        return states.filterValues { it == PrintJobState.ACK_PENDING }.keys
    }
}
