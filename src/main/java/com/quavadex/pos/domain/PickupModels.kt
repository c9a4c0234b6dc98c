/*
 * Turns cent amounts into two-decimal text and raw order status codes into payment-status labels.
 */
package com.quavadex.pos.domain

/**
 * For example, 12345 becomes "123.45" and 5 becomes "0.05".
 */
fun formatCentText(value: Long): String = "%d.%02d".format(value / 100L, value % 100L)

fun pickupPayStatusText(orderStatus: String?): String {
    // Matching ignores case and surrounding spaces; unknown codes come back trimmed in their
    // original case.
    val value = orderStatus?.trim()?.uppercase() ?: return "支付状态待确认"
    return when (value) {
        "" -> "支付状态待确认"
        "PAID", "PAYED", "PAYMENT_SUCCESS" -> "已支付"
        "UNPAID", "PENDING", "PENDING_PAYMENT" -> "待支付"
        "REFUND", "REFUNDED" -> "已退款"
        "CANCELLED", "CANCELED" -> "已取消"
        "FINISHED", "COMPLETED" -> "已完成"
        else -> orderStatus.trim()
    }
}
