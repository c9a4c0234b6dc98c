package com.quavadex.pos.domain

/** 售后工单页 — 含各状态计数。 */
data class AftersaleTicketPage(
    val items: List<AftersaleTicket>,
    val pending: Long = 0L,
    val approved: Long = 0L,
    val warehouseConfirmed: Long = 0L,
    val refunded: Long = 0L,
    val rejected: Long = 0L,
)
