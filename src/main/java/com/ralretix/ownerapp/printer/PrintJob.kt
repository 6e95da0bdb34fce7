package com.ralretix.ownerapp.printer

/**
 * 서버가 내려준 출력 작업 1건과 그 주문 티켓.
 */
data class PrintJob(
    val printJobId: String,
    val orderTicket: OrderTicket,
)
