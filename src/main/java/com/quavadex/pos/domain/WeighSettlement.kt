/*
 * Immutable value holding a settlement's difference type, amount, adjustment status and item
 * lines. The payable amount may be null.
 */
package com.quavadex.pos.domain

data class WeighSettlement(
    val diffType: String,
    val diffAmountCent: Long,
    val adjustmentStatus: String,
    val actualPayableAmountCent: Long?,
    val items: List<WeighSettlementItem>
)
