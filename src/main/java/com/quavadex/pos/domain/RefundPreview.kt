package com.quavadex.pos.domain

/** 退款预览 */
data class RefundPreview(
    val orderId: Long,
    val orderNo: String,
    /** 实付分，金额字段用 Long 分 */
    val paidAmountCent: Long,
    /** 退款金额（分） */
    val refundAmountCent: Long,
    /** 在途（待退）分 */
    val inFlightCent: Long,
    /** 可退分 */
    val refundableCent: Long,
    /** 是否在途态 */
    val inTransit: Boolean,
    /** 货款是否已全额退 */
    val goodsAllRefunded: Boolean = false,
    /** 称重差价可退分 */
    val weighDiffRefundCent: Long = 0L,
    val items: List<RefundPreviewItem>,
)
