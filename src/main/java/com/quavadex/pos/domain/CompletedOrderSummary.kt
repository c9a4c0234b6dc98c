/*
 * Describes one completed order for display, keeping money as whole cents and deriving pickup and
 * refund flags from stored fields.
 */
package com.quavadex.pos.domain

/**
 * Every field after refundAmountCent has a default, so callers may omit them.
 */
data class CompletedOrderSummary(
    val id: String,
    /** 订单号 */
    val orderNo: String,
    val nickname: String?,
    val mobileMasked: String?,
    /** PICKUP 为自提 */
    val deliveryType: String,
    val deliveryAddress: String?,
    val pickupStoreName: String?,
    val itemCount: Long,
    val firstName: String?,
    val paidAmountCent: Long,
    val refundAmountCent: Long,
    val reissueActive: Boolean = false,
    /** 售后待处理信息 */
    val aftersalePending: AftersalePendingInfo? = null,
    /** 订单创建时间 */
    val createTime: String? = null,
    val goodsAmountCent: Long = 0,
    val packFeeCent: Long = 0,
    val deliveryFeeCent: Long = 0,
    val deliveryDate: String? = null,
    val deliveryTimeText: String? = null,
    val customerName: String? = null,
    val remark: String? = null,
    val carrierOrderNo: String? = null,
    val pickupCode: String? = null,
    /** 顾客已提货 */
    val pickupVerified: Boolean = false,
    val gxdRiderName: String? = null,
    val gxdRiderMobile: String? = null,
    val displaySequenceLabel: String? = null,
) {
    /**
     * Ignores case, so "pickup" also counts; any other deliveryType gives false.
     */
    val isPickup: Boolean get() = deliveryType.equals("PICKUP", ignoreCase = true)
    /**
     * Only a positive amount counts; zero or negative refundAmountCent means not refunded.
     */
    val refunded: Boolean get() = refundAmountCent > 0
}
