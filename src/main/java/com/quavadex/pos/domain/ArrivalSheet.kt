/*
 * Gathers a delivery's id, batch, round, supplier, status, counts and supply total with its item
 * lines; the round, status, supply total and delivery time are kept as display text rather than
 * parsed values.
 */
package com.quavadex.pos.domain

data class ArrivalSheet(
    val id: Long,
    val batchNo: String,
    val roundText: String,
    val supplierName: String,
    val statusText: String,
    val orderCount: Int,
    val goodsCount: Int,
    val supplyTotalText: String,
    val lines: List<ArrivalLine>,
    val deliveredAt: String,
)
