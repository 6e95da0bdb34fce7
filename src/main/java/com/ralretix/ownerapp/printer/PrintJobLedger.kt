package com.ralretix.ownerapp.printer

/**
 * `print_job_id` 단위 로컬 출력 원장(ledger)의 인터페이스.
 */
interface PrintJobLedger {
    /**
     * Local print state and ack state have separate markers, each keyed by PrintJob.printJobId.
     */
    fun isPrintedLocal(printJobId: String): Boolean

    fun markPrintedLocal(printJobId: String)

    fun isAckPending(printJobId: String): Boolean

    fun markAckPending(printJobId: String)

    fun markAcked(printJobId: String)

    fun markFailed(printJobId: String)

    fun pendingAckIds(): Set<String>

    /**
     * 중복 출력을 막기 위해 [printJobId] 를 선점한다. 선점에 성공하면 true.
     */
    fun tryClaim(printJobId: String): Boolean

    /**
     * [tryClaim] 으로 잡은 선점을 푼다.
     */
    fun releaseClaim(printJobId: String)
}
