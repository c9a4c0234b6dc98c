package com.quavadex.pos.domain

/** 售后工单。 */
data class AftersaleTicket(
    val id: Long,
    val orderNo: String,
    val nickname: String?,
    val type: String,
    val typeText: String,
    val reason: String?,
    val description: String?,
    val amountCent: Long,
    val refundAmountCent: Long,
    val status: String,
    val statusText: String,
    val createdAt: String?,
    val productName: String?,
    val qty: Long,
    val evidenceImages: List<String> = emptyList(),
    val rejectReason: String? = null,
    val refundItemsText: String? = null,
    val pickupActive: Boolean = false,          // 是否有进行中的物流工单
    val pickupStatusText: String? = null,
    val pickupDelivered: Boolean = false,       // 物流已送达
    val products: List<AftersaleProduct> = emptyList(),
    val orderPaidCent: Long = 0L,        // 已付金额
    val orderPayableCent: Long = 0L,     // 原应付金额
    val orderRefundCent: Long = 0L,      // 累计已退款
    val takeoutLabel: String? = null,    // 外卖订单回显标签
)
