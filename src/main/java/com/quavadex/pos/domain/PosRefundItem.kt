/*
 * Pairs an order item's numeric id with its refund amount in cents.
 */
package com.quavadex.pos.domain

data class PosRefundItem(
    val orderItemId: Long,
    val refundAmountCent: Long
)
