/*
 * Holds one order's fulfillment view: identity, customer, money amounts in cents, delivery or
 * pickup details, supplier and courier proof photos, and rider state, with defaults so callers can
 * omit most fields. Derived members turn these fields into flags. isPickup feeds riderWaiting,
 * which also depends on riderAccepted. riderAccepted checks both expressStatus and
 * gxdLastPushStatus against the companion set. dispatchedMinutesAgo reads gxdDispatchedAt on its
 * own.
 */
package com.quavadex.pos.domain

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

data class FulfillmentOrderSummary(
    val id: String,
    val orderNo: String,
    val displaySequenceLabel: String,
    val orderStatus: String,
    val weighStatus: String,
    val customerIdentityLabel: String,
    val member: Boolean,
    val nickname: String?,
    val mobileMasked: String?,
    val fulfillmentCode: String,
    val fulfillmentStatus: String,
    val carrierOrderNo: String?,
    val products: List<FulfillmentProductPreview>,
    /** 预格式化的「商品名 ×数量」行。 */
    val productLines: List<String> = emptyList(),
    /** 配送方式：NORMAL 配送 / PICKUP 自提。 */
    val deliveryType: String = "NORMAL",
    /** 自提取餐码（仅自提单有）。 */
    val pickupCode: String? = null,
    /** 是否已取消同城配送。 */
    val deliveryCancelled: Boolean = false,
    /** 已退款金额（分）。 */
    val refundAmountCent: Long = 0L,
    /** 运费金额（分）。 */
    val deliveryFeeCent: Long = 0L,
    /** 用户取消申请留言。 */
    val cancelRequestReason: String? = null,
    /** 待处理售后工单摘要；无则 null。 */
    val aftersalePending: AftersalePendingInfo? = null,
    /** 是否含称重商品。 */
    val hasWeighItems: Boolean = false,
    /** 下单时间。 */
    val createdAt: String? = null,
    /** 商品合计（分）。 */
    val goodsAmountCent: Long = 0L,
    /** 应付合计（分）。 */
    val payableAmountCent: Long = 0L,
    /** 实付合计（分）。 */
    val paidAmountCent: Long = 0L,
    /** 装袋费金额（分）。 */
    val packFeeCent: Long = 0L,
    // 预约配送/自提的日期与时间文本；即时单为 null。
    val deliveryDate: String? = null,
    val deliveryTimeText: String? = null,
    /** 配送时段起始时间（ISO），无预约时为空串。 */
    val deliverySlotStart: String = "",
    // hubPending：订单尚未提交中转仓。
    // supplierDeliveryPending：已下发给供应商，但供应商尚未送达。
    val hubPending: Boolean = false,
    val supplierDeliveryPending: Boolean = false,
    // 供应商送达凭证：无送达时照片为空列表、其余为空串。
    val supplierDeliveryPhotos: List<String> = emptyList(),
    val supplierDeliveryNote: String = "",
    /** 供应商送达时间。 */
    val supplierDeliveredAt: String = "",
    /** 供应商店名。 */
    val supplierName: String = "",

    /** 取货凭证图片 URL；无则空列表。 */
    val gxdPickPhotos: List<String> = emptyList(),
    /** 送达凭证图片 URL；无则空列表。 */
    val gxdFinishPhotos: List<String> = emptyList(),

    /** 配送地址（收货人、手机号与详细地址）。 */
    val deliveryAddress: String? = null,
    /** 配送地址是否带坐标。 */
    val deliveryHasCoords: Boolean = true,

    val remark: String? = null,
    /** 骑手姓名；未接单为 null。 */
    val gxdRiderName: String? = null,
    /** 骑手手机号；未接单为 null。 */
    val gxdRiderMobile: String? = null,
    /** 自提核销标记。 */
    val pickupVerified: Boolean = false,

    /** 配送实时状态（ALLOCATION 待骑手接单 / WAIT_PICKUP 待取货 / PICKING 取货中 /
     *  DISTRIBUTION 配送中 / FAIL 配送失败 / RECEIVED 已送达 / CANCEL 已取消）。 */
    val expressStatus: String = "",
    /** 最近一次推送的配送状态；无推送时为空串。 */
    val gxdLastPushStatus: String = "",
    /** 派单时间（ISO）；null 表示无。 */
    val gxdDispatchedAt: String? = null,
) {
    // Matched case-insensitively, so "pickup" also counts; the default "NORMAL", or any other
    // value, is treated as delivery.
    val isPickup: Boolean get() = deliveryType.equals("PICKUP", ignoreCase = true)

    /** 骑手已接单：expressStatus 与 gxdLastPushStatus 任一处于已接单状态即为 true。 */
    val riderAccepted: Boolean
        get() = listOf(expressStatus, gxdLastPushStatus).any { it in ACCEPTED_EXPRESS_STATES }

    /** 待骑手接单：非自提、已有运单号、未取消配送且尚未接单。 */
    val riderWaiting: Boolean
        get() = !isPickup && carrierOrderNo != null && !deliveryCancelled && !riderAccepted

    /** 派单至今的分钟数；无派单时间或解析失败返回 -1。先按 ISO 时刻解析，再按 UTC+8 本地时间解析。 */
    fun dispatchedMinutesAgo(nowMs: Long = System.currentTimeMillis()): Long {
        // A null, empty or whitespace-only dispatch time returns -1 before any parsing is tried.
        val raw = gxdDispatchedAt?.takeIf { it.isNotBlank() } ?: return -1L
        // A value carrying a trailing Z or an offset parses as an Instant. A value with no zone
        // makes Instant.parse throw and is then read as local time at +08:00. If both parses
        // throw, the result is -1.
        val ms = runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.of("+8")).toEpochMilli() }.getOrNull()
            ?: return -1L
        // Integer division truncates, so a 150000 ms gap gives 2 minutes. A dispatch time later
        // than nowMs gives zero or a negative count.
        return ((nowMs - ms) / 60000L)
    }

    // The set used by riderAccepted. FAIL and CANCEL are also absent, so for a delivery order that
    // has a carrier number and is not cancelled, those states leave riderWaiting true.
    companion object {
        /** 已接单及之后的配送状态；ALLOCATION（待骑手接单）不在内。 */
        private val ACCEPTED_EXPRESS_STATES = setOf("WAIT_PICKUP", "PICKING", "DISTRIBUTION", "RECEIVED")
    }
}
