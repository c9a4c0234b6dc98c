/*
 * Stands in for the fulfillment backend with fixed demo data, so the POS flows can run with no
 * server. Lookups, quotes and previews validate their inputs against the hard-coded demo
 * identifiers and return canned objects. Two pieces of in-memory state live for the life of the
 * instance: weighing events keyed by device event id, and pickup lookups that have already been
 * verified. These make repeated submissions and verifications report duplicates. Operations that
 * need real backend data throw IllegalStateException through error(), while a few others return a
 * fixed failure or an empty result.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AftersaleTicketPage
import com.quavadex.pos.domain.AiCatalogFetchResult
import com.quavadex.pos.domain.AiCatalogMapping
import com.quavadex.pos.domain.ArrivalConfirmResult
import com.quavadex.pos.domain.ArrivalSheet
import com.quavadex.pos.domain.CancelDeliveryResult
import com.quavadex.pos.domain.CancelRequestReviewResult
import com.quavadex.pos.domain.CompletedOrderSummary
import com.quavadex.pos.domain.CourierDetailInfo
import com.quavadex.pos.domain.DeliveryDispatchResult
import com.quavadex.pos.domain.DeliveryQuote
import com.quavadex.pos.domain.DeliveryQuoteResult
import com.quavadex.pos.domain.DispatchBatchResult
import com.quavadex.pos.domain.DispatchMapCanvas
import com.quavadex.pos.domain.FulfillmentOrderSummary
import com.quavadex.pos.domain.FulfillmentProductPreview
import com.quavadex.pos.domain.PickupLookupForm
import com.quavadex.pos.domain.PickupOrderPreview
import com.quavadex.pos.domain.PickupVerifyResult
import com.quavadex.pos.domain.PosOrder
import com.quavadex.pos.domain.PosRefundItem
import com.quavadex.pos.domain.RefundOrderResult
import com.quavadex.pos.domain.RefundPreview
import com.quavadex.pos.domain.RefundPreviewItem
import com.quavadex.pos.domain.ReissueResult
import com.quavadex.pos.domain.RiderLocationInfo
import com.quavadex.pos.domain.TodayStats
import com.quavadex.pos.domain.WeighResult
import com.quavadex.pos.domain.WeighSettlement
import com.quavadex.pos.domain.WeighSettlementItem

class MockFulfillmentGateway : FulfillmentGateway {
    /**
     * Maps each accepted deviceEventId to its full WeighResult. A resubmission is compared by
     * equality against this entry, so a retry with identical content is reported as a duplicate
     * and one with changed content is rejected.
     */
    private val acceptedEvents = mutableMapOf<String, WeighResult>()
    /**
     * Holds normalized lookup strings, not orders. A verification by pickup code and one by order
     * number are stored as separate entries.
     */
    private val verifiedPickupLookups = mutableSetOf<String>()

    override fun fetchRecentOrders(limit: Int): List<FulfillmentOrderSummary> {
        // Only two demo summaries exist. A limit of 1 returns just the delivery order, and any
        // limit from 2 to 200 returns both.
        require(limit in 1..200) { "limit must be between 1 and 200" }
        return listOf(
            MockAdapters.demoOrder().let { order ->
                FulfillmentOrderSummary(
                    id = order.id,
                    orderNo = order.orderNo,
                    displaySequenceLabel = "外卖 01 号",
                    orderStatus = "PAID",
                    fulfillmentStatus = "PENDING",
                    customerIdentityLabel = "会员用户",
                    member = true,
                    nickname = "演示用户",
                    mobileMasked = "138****0001",
                    fulfillmentCode = "FULFILLMENT-DEMO-0001",
                    weighStatus = "PENDING",
                    products = order.items.map { item -> FulfillmentProductPreview(name = item.productName, imageUrl = null) },
                    carrierOrderNo = null,
                )
            },
            MockAdapters.demoPickupOrder().let { order ->
                FulfillmentOrderSummary(
                    id = order.id,
                    orderNo = order.orderNo,
                    displaySequenceLabel = "自提 04 号",
                    orderStatus = "PAID",
                    fulfillmentStatus = "PENDING",
                    customerIdentityLabel = "会员用户",
                    member = true,
                    nickname = "吴先生",
                    mobileMasked = "137****0004",
                    fulfillmentCode = order.fulfillmentCode,
                    weighStatus = "PENDING",
                    deliveryType = "PICKUP",
                    pickupCode = MockAdapters.DEMO_PICKUP_CODE,
                    products = order.items.map { item -> FulfillmentProductPreview(name = item.productName, imageUrl = null) },
                    carrierOrderNo = null,
                )
            },
        ).take(limit)
    }

    override fun fetchOnlineOrder(
        fulfillmentCode: String,
        warehouseId: String,
    ): PosOrder {
        // The pickup demo code is checked first, because the general path below accepts only the
        // delivery demo code. Both paths require the same warehouse.
        if (fulfillmentCode == MockAdapters.DEMO_PICKUP_FULFILLMENT_CODE) {
            require(warehouseId == "warehouse-central-001") {
                "Order is not assigned to this warehouse"
            }
            return MockAdapters.demoPickupOrder()
        }
        require(fulfillmentCode == "FULFILLMENT-DEMO-0001") { "Mock only accepts the demo fulfillment code" }
        require(warehouseId == "warehouse-central-001") { "Order is not assigned to this warehouse" }
        // Gives the order a fixed id and strips the order-number prefix from each item id. For
        // example, an item id "ZX202607230001-3" becomes "3". Ids without that prefix are left
        // unchanged.
        return MockAdapters.demoOrder().copy(
            id = "order-demo-001",
            fulfillmentCode = fulfillmentCode,
            items = MockAdapters.demoOrder().items.map { item -> item.copy(id = item.id.removePrefix("ZX202607230001-")) },
        )
    }

    override fun previewPickupOrder(lookup: String): PickupOrderPreview {
        val normalized = PickupLookupForm.normalize(lookup)
        // The pickup code must match exactly after normalization, while the order number is
        // compared ignoring case.
        require(normalized == MockAdapters.DEMO_PICKUP_CODE || normalized.equals(MockAdapters.DEMO_PICKUP_ORDER_NO, ignoreCase = true)) {
            "Mock 仅支持演示取货码 862410 或订单号 ZX202607230004"
        }
        // The verified flag reflects only earlier verifyPickupOrder calls on this instance.
        return MockAdapters.demoPickupPreview(
            verified = normalized in verifiedPickupLookups,
        )
    }

    override fun verifyPickupOrder(lookup: String): PickupVerifyResult {
        val normalized = PickupLookupForm.normalize(lookup)
        // The preview is built before the lookup is recorded. An unknown lookup therefore throws
        // before any state changes, and the preview's verified flag describes the state before
        // this call.
        val preview = previewPickupOrder(lookup)
        // On a second verification of the same normalized lookup this is true, and the result
        // reports alreadyCompleted instead of failing.
        val idempotent = normalized in verifiedPickupLookups
        verifiedPickupLookups.add(normalized)
        return PickupVerifyResult(
            preview = preview.copy(pickupState = "COMPLETED"),
            verifiedAtText = "2026-08-29T15:30:00",
            verifiedBy = "收银员",
            storeProfitCent = 128,
            storeProfitText = "门店档 ¥1.28 已入店钱包",
            alreadyCompleted = idempotent,
            lotteryWon = false,
            lotteryTitle = null,
        )
    }

    override fun submitWeighResults(
        orderId: String,
        results: List<WeighResult>,
    ): SubmittedWeighResponse {
        // Only order ids with the "order-" prefix are accepted, matching the id that
        // fetchOnlineOrder returns.
        require(orderId.startsWith("order-")) { "Unknown mock order" }
        val accepted = mutableListOf<String>()
        val duplicate = mutableListOf<String>()
        // Events are recorded one by one as the loop runs. If a later event conflicts, the ones
        // before it in the same list stay stored.
        results.forEach { result ->
            val previous = acceptedEvents[result.deviceEventId]
            if (previous == null) {
                acceptedEvents[result.deviceEventId] = result
                accepted.add(result.deviceEventId)
            } else {
                // check() throws IllegalStateException when the same event id arrives with
                // different weighing content.
                check(previous == result) { "409 deviceEventId conflicts with different weighing content" }
                duplicate.add(result.deviceEventId)
            }
        }
        // single() throws for an empty list or a list of more than one result. This happens after
        // the loop above has already stored the events.
        val result = results.single()
        // The settlement is fixed at a 20-cent refund and 680 cents payable. Only the item id and
        // net weight come from the submitted result.
        return SubmittedWeighResponse(
            accepted,
            duplicate,
            "Mock backend recalculates amount; POS does not calculate settlement",
            WeighSettlement(
                diffType = "REFUND",
                diffAmountCent = -20,
                adjustmentStatus = "PENDING_CONFIRMATION",
                actualPayableAmountCent = 680,
                items = listOf(
                    WeighSettlementItem(result.orderItemId, result.netWeightGram, 680),
                ),
            ),
        )
    }

    override fun fetchCompletedOrders(
        keyword: String?,
        limit: Int,
        dateFrom: String?,
        dateTo: String?,
    ): List<CompletedOrderSummary> =
        error("当前为模拟链路，未连接后端，无法检索已完成订单")

    override fun reprintFeieReceipt(orderNo: String): FeieReprintResult =
        FeieReprintResult(false, emptyList(), "当前为模拟链路，未连接后端，无法补打飞鹅小票")

    override fun fetchTodayStats(): TodayStats =
        error("当前为模拟链路，未连接后端，无法获取今日经营概览")

    override fun fetchRiderLocation(orderId: String): RiderLocationInfo =
        error("当前为模拟链路，未连接后端，无法获取骑手实时位置")

    override fun fetchCourierDetail(orderId: String): CourierDetailInfo =
        error("当前为模拟链路，未连接后端，无法获取跑腿订单详情")

    override fun fetchDeliveryQuotes(orderId: String): DeliveryQuoteResult {
        // Any non-blank order id gets the same three quotes. The fees are in cents.
        require(orderId.isNotBlank()) { "Unknown mock order" }
        return DeliveryQuoteResult(
            systemDeliveryType = "NORMAL",
            gateway = "TENCENT_AGGREGATE",
            quotes = listOf(
                DeliveryQuote("TX:dada:880", "TENCENT_AGGREGATE", "DADA", 880),
                DeliveryQuote("TX:shunfeng:980", "TENCENT_AGGREGATE", "SHUNFENG", 980),
                DeliveryQuote("TX:uu:920", "TENCENT_AGGREGATE", "UU", 920),
            ),
            false,
            false,
            null,
        )
    }

    override fun dispatchDelivery(orderId: String, selectedQuoteId: String): DeliveryDispatchResult {
        // Quotes are rebuilt on each call, so only the three fixed quote ids can match. For
        // example, "TX:uu:920" dispatches with a final fee of 920 cents, and any other id throws
        // IllegalArgumentException.
        val quote = fetchDeliveryQuotes(orderId).quotes.singleOrNull { it.quoteId == selectedQuoteId }
            ?: throw IllegalArgumentException("selectedQuoteId is not available")
        return DeliveryDispatchResult(
            orderId = orderId,
            selectedQuote = quote,
            supplierOrderId = "MOCK-${quote.carrier}-0001",
            finalFeeCent = quote.feeCent,
        )
    }

    override fun cancelDelivery(orderId: String, reason: String): CancelDeliveryResult {
        require(orderId.isNotBlank()) { "Unknown mock order" }
        // The reason is not read, and the cancellation reports no deduction.
        return CancelDeliveryResult(
            result = "CANCELLED",
            orderCode = "MOCK-CANCEL-0001",
            deductFeeYuan = 0.0,
        )
    }

    override fun refundOrder(orderId: String, reason: String, items: List<PosRefundItem>): RefundOrderResult {
        require(orderId.isNotBlank()) { "Unknown mock order" }
        // An empty item list means a full refund of the demo order's 1022 cents. Otherwise the
        // selected amounts are summed. For example, items of 300 and 150 cents give 450, shown as
        // "4.50" using the default locale's formatting.
        val refunded = if (items.isEmpty()) 1022L else items.sumOf { it.refundAmountCent }
        return RefundOrderResult(
            ok = true,
            ticketId = 1L,
            refundAmountCent = refunded,
            full = items.isEmpty(),
            message = if (items.isEmpty()) {
                "mock 退款已发起：¥10.22 将原路退回顾客微信"
            } else {
                "mock 勾选 ${items.size} 项商品部分退款：¥${String.format("%.2f", refunded / 100.0)} 将原路退回顾客微信"
            },
        )
    }

    override fun confirmWeighNoRefund(orderId: String): RefundOrderResult {
        require(orderId.isNotBlank()) { "Unknown mock order" }
        // A zero ticket id and zero amount mark that nothing is refunded. full is false.
        return RefundOrderResult(
            ok = true,
            ticketId = 0L,
            refundAmountCent = 0L,
            full = false,
            message = "mock 已确认：差价暂不退，订单进入待发单。",
        )
    }

    override fun confirmHubReceipt(orderId: String): CancelRequestReviewResult {
        require(orderId.isNotBlank()) { "Unknown mock order" }
        // Any non-blank order id is confirmed.
        return CancelRequestReviewResult(
            success = true,
            message = "mock 已确认收货：供应商送货核对完成。",
        )
    }

    override fun fetchAftersales(status: String?, limit: Int): AftersaleTicketPage =
        error("当前为模拟链路，未连接后端，无法查看售后工单")

    override fun reviewCancelRequest(orderId: String, approve: Boolean): CancelRequestReviewResult =
        CancelRequestReviewResult(
            success = true,
            message = if (approve) "已同意取消（模拟链路），整单退款原路退回" else "已拒绝取消申请（模拟链路），订单继续履约",
        )

    override fun storeCancelOrder(orderId: String): CancelRequestReviewResult =
        CancelRequestReviewResult(
            success = true,
            message = "订单已取消（模拟链路），整单退款原路退回",
        )

    override fun reviewAftersale(ticketId: Long, approve: Boolean): CancelRequestReviewResult =
        CancelRequestReviewResult(
            success = true,
            message = if (approve) "已同意售后（模拟链路），退款原路退回" else "已拒绝售后（模拟链路），订单继续履约",
        )

    override fun recallReturnPickup(ticketId: Long): CancelRequestReviewResult =
        CancelRequestReviewResult(
            success = true,
            message = "已呼叫骑手取回（模拟链路）",
        )

    override fun cancelReturnPickup(ticketId: Long): CancelRequestReviewResult =
        CancelRequestReviewResult(
            success = true,
            message = "已取消取货骑手（模拟链路）",
        )

    override fun verifyReturnPickup(ticketId: Long, pass: Boolean, reason: String): CancelRequestReviewResult =
        CancelRequestReviewResult(
            success = true,
            message = if (pass) "验收通过（模拟链路），退款原路退回" else "已驳回退货申请（模拟链路）",
        )

    override fun createReissue(orderId: String, reason: String?): ReissueResult =
        error("当前为模拟链路，未连接后端，无法创建免费补发单")

    /**
     * The mock has no arrival sheets, so this list is always empty.
     */
    override fun fetchArrivalSheets(): List<ArrivalSheet> = emptyList()

    override fun fetchDispatchMapCanvas(selectedIds: List<String>): DispatchMapCanvas =
        error("当前为模拟链路，未连接后端，无法获取联单地图")

    override fun dispatchBatch(orderIds: List<String>): DispatchBatchResult =
        error("当前为模拟链路，未连接后端，无法联单发单")

    /**
     * Returns an unsuccessful result with zero count and an empty message for any delivery id.
     */
    override fun confirmArrivalSheet(deliveryId: Long): ArrivalConfirmResult = ArrivalConfirmResult(
        false,
        0,
        "",
    )

    override fun fetchRefundPreview(orderId: String): RefundPreview {
        require(orderId.isNotBlank()) { "Unknown mock order" }
        return RefundPreview(
            orderId = orderId.toLongOrNull() ?: 1L,
            orderNo = "MOCK-1",
            refundableCent = 1022L,
            inFlightCent = 0L,
            refundAmountCent = 0L,
            paidAmountCent = 1022L,
            inTransit = false,
            items = listOf(
                RefundPreviewItem(
                    orderItemId = 101, productName = "双面百洁布（mock）", skuName = "2 片装", saleMode = "PIECE",
                    quantity = 1, itemPaidCent = 1022, unitPriceCent = 1022, itemRefundedCent = 0,
                    itemRefundableCent = 1022,
                ),
            ),
        )
    }

    /**
     * Vendor and model version are not read, so every call returns the same single class-to-SKU
     * mapping with a 70 percent confidence floor.
     */
    override fun fetchAiCatalog(
        vendor: String,
        modelVersion: String,
    ): AiCatalogFetchResult =
        AiCatalogFetchResult(
            mappings = listOf(
                AiCatalogMapping(
                    classId = 7,
                    productId = "product-tomato",
                    skuId = "sku-tomato-500g",
                    displayName = "番茄（称重）",
                    minimumConfidencePercent = 70,
                ),
            ),
            activationCode = "",
        )
}
