/*
 * Declares the blocking operations a device uses for store fulfilment: pickup and return checks,
 * weighing, batch and courier dispatch, arrival sheets, refunds, reissues, aftersales reviews,
 * completed-order search, the AI catalog fetch and receipt reprints. None is declared suspend, so
 * the caller decides which thread runs each call. Many review-style actions share
 * CancelRequestReviewResult as their return type.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AftersaleTicketPage
import com.quavadex.pos.domain.AiCatalogFetchResult
import com.quavadex.pos.domain.ArrivalConfirmResult
import com.quavadex.pos.domain.ArrivalSheet
import com.quavadex.pos.domain.CancelDeliveryResult
import com.quavadex.pos.domain.CancelRequestReviewResult
import com.quavadex.pos.domain.CompletedOrderSummary
import com.quavadex.pos.domain.CourierDetailInfo
import com.quavadex.pos.domain.DeliveryDispatchResult
import com.quavadex.pos.domain.DeliveryQuoteResult
import com.quavadex.pos.domain.DispatchBatchResult
import com.quavadex.pos.domain.DispatchMapCanvas
import com.quavadex.pos.domain.FulfillmentOrderSummary
import com.quavadex.pos.domain.PickupOrderPreview
import com.quavadex.pos.domain.PickupVerifyResult
import com.quavadex.pos.domain.PosOrder
import com.quavadex.pos.domain.PosRefundItem
import com.quavadex.pos.domain.RefundOrderResult
import com.quavadex.pos.domain.RefundPreview
import com.quavadex.pos.domain.ReissueResult
import com.quavadex.pos.domain.RiderLocationInfo
import com.quavadex.pos.domain.TodayStats
import com.quavadex.pos.domain.WeighResult

interface FulfillmentGateway {
    /**
     * Preview and verify take the same lookup string, so one scanned or typed value can be used
     * for both calls.
     */
    fun previewPickupOrder(lookup: String): PickupOrderPreview
    fun verifyPickupOrder(lookup: String): PickupVerifyResult
    /**
     * The three return-pickup calls are keyed by a numeric ticket ID. Only verifyReturnPickup also
     * takes a pass flag and a reason.
     */
    fun recallReturnPickup(ticketId: Long): CancelRequestReviewResult
    fun cancelReturnPickup(ticketId: Long): CancelRequestReviewResult
    fun verifyReturnPickup(ticketId: Long, pass: Boolean, reason: String): CancelRequestReviewResult
    /**
     * When the caller gives no limit, it defaults to 100.
     */
    fun fetchRecentOrders(limit: Int = 100): List<FulfillmentOrderSummary>
    fun fetchOnlineOrder(fulfillmentCode: String, warehouseId: String): PosOrder
    /**
     * SubmittedWeighResponse comes from this package, while confirmWeighNoRefund returns the
     * shared RefundOrderResult.
     */
    fun submitWeighResults(orderId: String, results: List<WeighResult>): SubmittedWeighResponse
    fun confirmWeighNoRefund(orderId: String): RefundOrderResult
    fun dispatchBatch(orderIds: List<String>): DispatchBatchResult
    fun fetchArrivalSheets(): List<ArrivalSheet>
    fun confirmArrivalSheet(deliveryId: Long): ArrivalConfirmResult
    fun fetchTodayStats(): TodayStats
    fun fetchCourierDetail(orderId: String): CourierDetailInfo
    fun fetchRiderLocation(orderId: String): RiderLocationInfo
    fun cancelDelivery(orderId: String, reason: String): CancelDeliveryResult
    fun fetchDeliveryQuotes(orderId: String): DeliveryQuoteResult
    fun dispatchDelivery(orderId: String, selectedQuoteId: String): DeliveryDispatchResult
    fun fetchDispatchMapCanvas(selectedIds: List<String>): DispatchMapCanvas
    fun confirmHubReceipt(orderId: String): CancelRequestReviewResult
    fun fetchRefundPreview(orderId: String): RefundPreview
    /**
     * The reason is nullable here, while cancelDelivery and refundOrder require a non-null reason.
     */
    fun createReissue(orderId: String, reason: String?): ReissueResult
    /**
     * Only the keyword lacks a default. The limit defaults to 50, and both date bounds are plain
     * strings that default to null.
     */
    fun fetchCompletedOrders(
        keyword: String?,
        limit: Int = 50,
        dateFrom: String? = null,
        dateTo: String? = null
    ): List<CompletedOrderSummary>
    fun fetchAiCatalog(vendor: String, modelVersion: String): AiCatalogFetchResult
    fun reprintFeieReceipt(orderNo: String): FeieReprintResult
    /**
     * The item list defaults to empty, so callers may omit it.
     */
    fun refundOrder(orderId: String, reason: String, items: List<PosRefundItem> = emptyList()): RefundOrderResult
    fun reviewCancelRequest(orderId: String, approve: Boolean): CancelRequestReviewResult
    /**
     * The status defaults to null and the limit to 50.
     */
    fun fetchAftersales(status: String? = null, limit: Int = 50): AftersaleTicketPage
    fun reviewAftersale(ticketId: Long, approve: Boolean): CancelRequestReviewResult
    fun storeCancelOrder(orderId: String): CancelRequestReviewResult
}
