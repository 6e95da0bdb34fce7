package com.ralretix.ownerapp.printer

/**
 * 주문 티켓의 메뉴 1행.
 */
data class OrderTicketItem(
    val name: String,
    val quantity: Int,
    val note: String = "",
)
