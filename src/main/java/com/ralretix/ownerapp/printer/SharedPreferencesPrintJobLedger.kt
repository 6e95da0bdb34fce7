/*
 * Stores each print job's lifecycle state in a private SharedPreferences file under a "job:" key,
 * along with a separate string set of job ids that are waiting for acknowledgment. tryClaim is the
 * entry gate: a job can be claimed only when it has no recorded state. A job seen before is
 * therefore never claimed again, unless releaseClaim removed it while it was still CLAIMED.
 * Methods that read and then write, or that touch both a state key and the id set, hold the
 * instance lock. All writes use apply, which updates memory at once and persists in the
 * background.
 */
package com.ralretix.ownerapp.printer

import android.content.Context

class SharedPreferencesPrintJobLedger(context: Context) : PrintJobLedger {
    private val prefs = context.getSharedPreferences("print_job_ledger", Context.MODE_PRIVATE)

    /**
     * Any recorded state blocks the claim, including FAILED, so a failed job stays unclaimable.
     * The lock makes the check and the write atomic against other synchronized calls.
     */
    override fun tryClaim(printJobId: String): Boolean = synchronized(this) {
        if (state(printJobId) != null) return false
        setState(printJobId, PrintJobState.CLAIMED)
        true
    }

    override fun markPrintedLocal(printJobId: String) {
        setState(printJobId, PrintJobState.PRINTED_LOCAL)
    }

    override fun markAckPending(printJobId: String) {
        synchronized(this) {
            setState(printJobId, PrintJobState.ACK_PENDING)
            // The + and - operators build a new set instead of changing the instance that
            // getStringSet returned.
            putSet(ACK_PENDING_IDS, pendingAckIds() + printJobId)
        }
    }

    override fun markAcked(printJobId: String) {
        synchronized(this) {
            setState(printJobId, PrintJobState.ACKED)
            putSet(ACK_PENDING_IDS, pendingAckIds() - printJobId)
        }
    }

    override fun markFailed(printJobId: String) {
        setState(printJobId, PrintJobState.FAILED)
    }

    override fun releaseClaim(printJobId: String) {
        synchronized(this) {
            // Release only applies while the job is CLAIMED, so a job that has printed or been
            // acknowledged keeps its state and stays unclaimable.
            if (state(printJobId) == PrintJobState.CLAIMED) {
                prefs.edit().remove(key(printJobId)).apply()
            }
        }
    }

    /**
     * True for any state at or past a local print, so an acknowledged job still counts as printed.
     */
    override fun isPrintedLocal(printJobId: String): Boolean =
        state(printJobId) in setOf(PrintJobState.PRINTED_LOCAL, PrintJobState.ACK_PENDING, PrintJobState.ACKED)

    override fun isAckPending(printJobId: String): Boolean =
        state(printJobId) == PrintJobState.ACK_PENDING

    override fun pendingAckIds(): Set<String> =
        prefs.getStringSet(ACK_PENDING_IDS, emptySet()).orEmpty()

    private fun state(printJobId: String): PrintJobState? {
        val raw = prefs.getString(key(printJobId), null) ?: return null
        // A stored name that matches no PrintJobState gives null, which is handled the same as
        // having no record.
        return runCatching { PrintJobState.valueOf(raw) }.getOrNull()
    }

    private fun setState(printJobId: String, state: PrintJobState) {
        prefs.edit().putString(key(printJobId), state.name).apply()
    }

    private fun putSet(key: String, values: Set<String>) {
        prefs.edit().putStringSet(key, values).apply()
    }

    private fun key(printJobId: String): String = "job:$printJobId"

    companion object {
        private const val ACK_PENDING_IDS = "ack_pending_ids"
    }
}
