/*
 * One settlement line per order item. Its actual weight and amount are nullable, so either may be
 * absent.
 */
package com.quavadex.pos.domain

data class WeighSettlementItem(
    val orderItemId: String,
    val actualWeightGram: Long?,
    val actualAmountCent: Long?
)
