package com.ralretix.ownerapp.printer

/**
 * 주문 티켓 본문.
 */
data class OrderTicket(
    val callId: String,
    val ticketType: String,
    val title: String,
    val businessName: String,
    val calledAtText: String,
    val callerNumber: String,
    val items: List<OrderTicketItem>,
    val summary: String = "",
    val requestNote: String = "",
    val callbackNeeded: Boolean = false,
    val warning: String = "",
)
