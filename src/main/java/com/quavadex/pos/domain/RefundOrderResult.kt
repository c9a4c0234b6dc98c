package com.quavadex.pos.domain

/** 提交退款结果 */
data class RefundOrderResult(
    val ok: Boolean,
    val ticketId: Long,
    val refundAmountCent: Long,
    val full: Boolean,
    val message: String,
)
