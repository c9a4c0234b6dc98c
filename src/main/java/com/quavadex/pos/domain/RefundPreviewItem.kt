/*
 * Carries one order line's refund preview figures, with all money as Long cents and weight in
 * grams.
 */
package com.quavadex.pos.domain

/**
 * The weighing-difference fields default to zero, so callers may leave them out.
 */
data class RefundPreviewItem(
    val orderItemId: Long,
    val productName: String,
    val skuName: String,
    val saleMode: String,
    val quantity: Long,
    val unitPriceCent: Long,
    val itemPaidCent: Long,
    val itemRefundedCent: Long,
    val itemRefundableCent: Long,
    // ---- 称重差价 ----
    val itemDiffCent: Long = 0,         // 本行差价
    val itemActualCent: Long = 0,       // 按实重的实收
    val itemOrderedCent: Long = 0,      // 下单时的金额
    val actualWeightGram: Long = 0,     // 实重 (g)
    val orderedQty: Long = 0,           // 下单数量
)
