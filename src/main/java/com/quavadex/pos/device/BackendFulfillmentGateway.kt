/*
 * Implements FulfillmentGateway by turning each POS fulfillment operation into one request through
 * the injected transport function and mapping the JSON reply into domain objects with org.json.
 * Every request goes through call(), which forwards method, path, optional body and optional
 * idempotency key, and most replies are read from a top-level data object. Ids that go into a path
 * are trimmed and checked by validatePathSegment, and query values go through encodeQuery. Weigh
 * submission, delivery dispatch and refund send a key derived from a SHA-256 of their canonical
 * input, so a retry with identical input sends an identical key. Many methods rethrow any failure
 * as IllegalStateException whose text backendMessageOf pulls from the backend's JSON error.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.AftersalePendingInfo
import com.quavadex.pos.domain.AftersaleProduct
import com.quavadex.pos.domain.AftersaleTicket
import com.quavadex.pos.domain.AftersaleTicketPage
import com.quavadex.pos.domain.AiCatalogFetchResult
import com.quavadex.pos.domain.AiCatalogMapping
import com.quavadex.pos.domain.ArrivalConfirmResult
import com.quavadex.pos.domain.ArrivalLine
import com.quavadex.pos.domain.ArrivalSheet
import com.quavadex.pos.domain.CancelDeliveryResult
import com.quavadex.pos.domain.CancelRequestReviewResult
import com.quavadex.pos.domain.CompletedOrderSummary
import com.quavadex.pos.domain.CourierDetailInfo
import com.quavadex.pos.domain.CourierTraceItem
import com.quavadex.pos.domain.DeliveryDispatchResult
import com.quavadex.pos.domain.DeliveryMethod
import com.quavadex.pos.domain.DeliveryQuoteResult
import com.quavadex.pos.domain.DispatchBatchItem
import com.quavadex.pos.domain.DispatchBatchResult
import com.quavadex.pos.domain.DispatchMapCanvas
import com.quavadex.pos.domain.DispatchMapCanvasPoint
import com.quavadex.pos.domain.ErrandWallet
import com.quavadex.pos.domain.FulfillmentOrderSummary
import com.quavadex.pos.domain.FulfillmentProductPreview
import com.quavadex.pos.domain.PickupLookupForm
import com.quavadex.pos.domain.PickupOrderItem
import com.quavadex.pos.domain.PickupOrderPreview
import com.quavadex.pos.domain.PickupVerifyResult
import com.quavadex.pos.domain.PosOrder
import com.quavadex.pos.domain.PosOrderItem
import com.quavadex.pos.domain.PosRefundItem
import com.quavadex.pos.domain.RefundOrderResult
import com.quavadex.pos.domain.RefundPreview
import com.quavadex.pos.domain.RefundPreviewItem
import com.quavadex.pos.domain.ReissueResult
import com.quavadex.pos.domain.RiderLocationInfo
import com.quavadex.pos.domain.SaleMode
import com.quavadex.pos.domain.TodayStats
import com.quavadex.pos.domain.WeighResult
import com.quavadex.pos.domain.WeighSettlement
import com.quavadex.pos.domain.WeighSettlementItem
import com.quavadex.pos.domain.formatCentText
import com.quavadex.pos.domain.pickupPayStatusText

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the validated device id and the transport, and no method stores anything between
 * calls, so each operation is one transport call followed by mapping. The primary constructor
 * takes the transport directly, so any function that returns the response body text can stand in
 * for HTTP.
 */
class BackendFulfillmentGateway(
    deviceId: String,
    private val transport: (method: String, path: String, body: String?, idempotencyKey: String?) -> String,
) : FulfillmentGateway {
    /**
     * Trimmed and checked for non-blank at construction, so a blank id fails at once with
     * IllegalArgumentException. Only submitWeighResults sends it, in its request body.
     */
    private val deviceId: String = validateDeviceId(deviceId)

    /**
     * Builds the transport from a base URL and a credential supplier. The base URL loses
     * surrounding whitespace and trailing slashes. The supplier is wrapped so that a null
     * credential becomes an empty string, and the wrapper is handed to HttpUrlConnectionTransport
     * rather than invoked here. The device id is validated here and again by the property
     * initializer, which yields the same value because trimming a trimmed string changes nothing.
     */
    constructor(
        baseUrl: String,
        deviceCredential: () -> String?,
        deviceId: String,
    ) : this(
        deviceId = validateDeviceId(deviceId),
        transport = HttpUrlConnectionTransport(normalizeBaseUrl(baseUrl), { deviceCredential().orEmpty() }),
    )

    /**
     * Maps each element of the data array with mapOrderSummary, keeping the backend's order, and
     * an empty array gives an empty list. The limit check runs before any request, so 0 or 201
     * throw IllegalArgumentException without a network call.
     */
    override fun fetchRecentOrders(limit: Int): List<FulfillmentOrderSummary> {
        require(limit in 1..200) { "limit must be between 1 and 200" }
        val root = JSONObject(call("GET", "/fulfillment/orders?limit=$limit"))
        val rows = root.requiredArray("data")
        return (0 until rows.length()).map { index -> mapOrderSummary(rows.getJSONObject(index)) }
    }

    /**
     * qrPayloadFor normalizes the scanned code and rejects a blank one. warehouseId is passed to
     * mapScanResponse, which uses it only when the reply's order has a blank storeId.
     */
    override fun fetchOnlineOrder(fulfillmentCode: String, warehouseId: String): PosOrder {
        require(warehouseId.isNotBlank()) { "warehouseId is required" }
        val body = JSONObject()
            .put("qrPayload", qrPayloadFor(fulfillmentCode))
            .toString()
        return mapScanResponse(call("POST", "/fulfillments/scan", body), warehouseId)
    }

    override fun submitWeighResults(
        orderId: String,
        results: List<WeighResult>,
    ): SubmittedWeighResponse {
        // Both checks run before the key and the body are built, so an empty result list never
        // reaches the transport.
        require(orderId.isNotBlank()) { "orderId is required" }
        require(results.isNotEmpty()) { "weigh results are required" }
        // Derived from the order id and the identifying fields of each result, sorted by
        // deviceEventId, so sending the same results in a different order reuses the same key.
        val idempotencyKey = idempotencyKeyFor(orderId, results)
        // completed is always true. The body carries the validated device id and one object per
        // result from WeighResult.toJson, which throws NumberFormatException for a non-numeric
        // orderItemId before any request is made.
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("completed", true)
            .put("itemResults", JSONArray(results.map { it.toJson() }))
            .toString()
        return mapSubmitResponse(call("POST", "/orders/$orderId/weigh-results", body, idempotencyKey))
    }

    /**
     * Sends an empty JSON object as the body, and the order id travels only in the path.
     * validatePathSegment trims it and rejects anything outside letters, digits, dot, underscore,
     * colon and hyphen.
     */
    override fun fetchDeliveryQuotes(orderId: String): DeliveryQuoteResult {
        val path = validatePathSegment(orderId, "orderId")
        return mapDeliveryQuoteResponse(call("POST", "/fulfillment/orders/$path/delivery/quotes", JSONObject().toString()))
    }

    override fun dispatchDelivery(
        orderId: String,
        selectedQuoteId: String,
    ): DeliveryDispatchResult {
        val path = validatePathSegment(orderId, "orderId")
        // The quote id is trimmed before the blank check, and the trimmed form goes into both the
        // body and the idempotency key.
        val quoteId = selectedQuoteId.trim()
        require(quoteId.isNotBlank()) { "selectedQuoteId is required" }
        val body = JSONObject()
            .put("selectedQuoteId", quoteId)
            .toString()
        // Built from the validated path value and the trimmed quote id. Retrying the same order
        // and quote repeats the key, while choosing another quote produces a new one.
        val idempotencyKey = deliveryDispatchIdempotencyKeyFor(path, quoteId)
        return mapDeliveryDispatchResponse(call("POST", "/fulfillment/orders/$path/delivery/dispatch", body, idempotencyKey))
    }

    /**
     * Fields the reply omits become empty strings and a zero fee. The reason is trimmed, but no
     * check here rejects a blank reason.
     */
    override fun cancelDelivery(orderId: String, reason: String): CancelDeliveryResult {
        val path = validatePathSegment(orderId, "orderId")
        val body = JSONObject().put("reason", reason.trim()).toString()
        val res = JSONObject(call("POST", "/fulfillment/orders/$path/delivery/cancel", body))
        val data = res.requiredObject("data")
        return CancelDeliveryResult(
            result = data.optString("result", ""),
            orderCode = data.optString("orderCode", ""),
            deductFeeYuan = data.optDouble("deductFee", 0.0),
        )
    }

    override fun refundOrder(orderId: String, reason: String, items: List<PosRefundItem>): RefundOrderResult {
        val path = validatePathSegment(orderId, "orderId")
        val body = JSONObject().put("reason", reason.trim())
        // With an empty list the body carries only the reason, so no items field reaches the
        // backend.
        if (items.isNotEmpty()) {
            body.put("items", JSONArray(items.map { JSONObject().put("orderItemId", it.orderItemId).put("refundAmountCent", it.refundAmountCent) }))
        }
        // Covers the order, the trimmed reason and each item's id and cent amount sorted by
        // orderItemId. For example, order 42, reason x and items (7, 300) and (3, 100) give the
        // canonical text 42|x|3:100|7:300 before hashing.
        val idempotencyKey = refundIdempotencyKeyFor(path, reason, items)
        val res = JSONObject(call("POST", "/fulfillment/orders/$path/refund", body.toString(), idempotencyKey))
        val data = res.requiredObject("data")
        // full defaults to true when absent, unlike ok, which defaults to false.
        return RefundOrderResult(
            ok = data.optBoolean("ok", false),
            ticketId = data.optLong("ticketId", 0L),
            refundAmountCent = data.optLong("refundAmountCent", 0L),
            full = data.optBoolean("full", true),
            message = data.optString("message", ""),
        )
    }

    /**
     * Reuses RefundOrderResult but always sets ticketId and refundAmountCent to 0 and full to
     * false, so only ok and message come from the backend.
     */
    override fun confirmWeighNoRefund(orderId: String): RefundOrderResult {
        val path = validatePathSegment(orderId, "orderId")
        val res = JSONObject(call("POST", "/fulfillment/orders/$path/weigh-confirm", JSONObject().toString()))
        val data = res.requiredObject("data")
        return RefundOrderResult(
            ok = data.optBoolean("ok", false),
            ticketId = 0L,
            refundAmountCent = 0L,
            full = false,
            message = data.optString("message", ""),
        )
    }

    /**
     * Reads ok and message from data when present and otherwise from the top-level object itself,
     * so either reply shape yields a result instead of an error.
     */
    override fun confirmHubReceipt(orderId: String): CancelRequestReviewResult {
        val path = validatePathSegment(orderId, "orderId")
        val res = JSONObject(call("POST", "/fulfillment/orders/$path/hub/confirm", JSONObject().toString()))
        val data = res.optJSONObject("data") ?: res
        return CancelRequestReviewResult(
            success = data.optBoolean("ok", false),
            message = data.optString("message", ""),
        )
    }

    /**
     * Unlike most fetches here, a reply without a data object or without its sheets array gives an
     * empty list rather than an error.
     */
    override fun fetchArrivalSheets(): List<ArrivalSheet> {
        val res = JSONObject(call("GET", "/fulfillment/arrivals"))
        val data = res.optJSONObject("data") ?: return emptyList()
        val arr = data.optJSONArray("sheets") ?: return emptyList()
        return (0 until arr.length()).map { index ->
            val obj = arr.getJSONObject(index)
            // A sheet without a lines array gets an empty line list.
            val linesArr = obj.optJSONArray("lines") ?: JSONArray()
            val lines = (0 until linesArr.length()).map { li ->
                val l = linesArr.getJSONObject(li)
                // supplyPrice arrives as a decimal amount that is multiplied by 100 and rounded to
                // whole cents with Math.round before formatting, so 3.5 becomes 350 and a missing
                // value formats 0.
                ArrivalLine(
                    productName = l.optString("productName", ""),
                    skuName = l.optString("skuName", ""),
                    quantity = l.optInt("quantity", 0),
                    supplyPriceText = formatCentText(
                        Math.round(l.optDouble("supplyPrice", 0.0) * 100),
                    ),
                )
            }
            // supplyTotal is converted to cents the same way. deliveredAt comes from the nested
            // arrival object and is empty when that object is missing.
            ArrivalSheet(
                id = obj.optLong("id", 0L),
                batchNo = obj.optString("batchNo", ""),
                roundText = obj.optString("roundText", ""),
                supplierName = obj.optString("supplierName", ""),
                statusText = obj.optString("statusText", ""),
                orderCount = obj.optInt("orderCount", 0),
                goodsCount = obj.optInt("goodsCount", 0),
                supplyTotalText = formatCentText(
                    Math.round(obj.optDouble("supplyTotal", 0.0) * 100),
                ),
                lines = lines,
                deliveredAt = obj.optJSONObject("arrival")?.optString("deliveredAt", "") ?: "",
            )
        }
    }

    /**
     * The delivery id is a Long, so it goes into the path without validatePathSegment. A missing
     * data object reads as all defaults: ok false, count 0 and an empty time.
     */
    override fun confirmArrivalSheet(deliveryId: Long): ArrivalConfirmResult {
        // 空 note：直接确认到货
        val body = JSONObject().put("note", "").toString()
        val res = JSONObject(call("POST", "/fulfillment/arrivals/$deliveryId/confirm", body))
        val data = res.optJSONObject("data") ?: JSONObject()
        return ArrivalConfirmResult(
            ok = data.optBoolean("ok", false),
            orderCount = data.optInt("orderCount", 0),
            receivedAt = data.optString("receivedAt", ""),
        )
    }

    /**
     * approve selects which of two endpoints is called, and the last path segment is always one of
     * two fixed words, never caller text.
     */
    override fun reviewCancelRequest(orderId: String, approve: Boolean): CancelRequestReviewResult {
        val path = validatePathSegment(orderId, "orderId")
        val action = if (approve) "approve" else "reject"
        val res = JSONObject(call("POST", "/fulfillment/orders/$path/cancel-request/$action", JSONObject().toString()))
        // A reply without data gives success false and an empty message rather than throwing.
        val data = res.optionalObject("data") ?: JSONObject()
        return CancelRequestReviewResult(
            success = data.optBoolean("success", false),
            message = data.optString("message", ""),
        )
    }

    /**
     * Handles the reply the same way as reviewCancelRequest, so a missing data object means
     * success false.
     */
    override fun storeCancelOrder(orderId: String): CancelRequestReviewResult {
        val path = validatePathSegment(orderId, "orderId")
        val res = JSONObject(call("POST", "/fulfillment/orders/$path/store-cancel", JSONObject().toString()))
        val data = res.optionalObject("data") ?: JSONObject()
        return CancelRequestReviewResult(
            success = data.optBoolean("success", false),
            message = data.optString("message", ""),
        )
    }

    /**
     * Any failure inside the try, whether from the request or from JSON parsing, is rethrown as
     * IllegalStateException with text from backendMessageOf, and the original exception is not
     * attached as a cause. The three after-sale actions below wrap failures the same way.
     */
    override fun reviewAftersale(ticketId: Long, approve: Boolean): CancelRequestReviewResult {
        return try {
            val action = if (approve) "approve" else "reject"
            val res = JSONObject(call("POST", "/fulfillment/aftersales/$ticketId/$action", JSONObject().toString()))
            // Here data must be present, whereas the three after-sale actions below fall back to
            // an empty object and report success false.
            val data = res.requiredObject("data")
            CancelRequestReviewResult(
                success = data.optBoolean("success", false),
                message = data.optString("message", ""),
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    override fun recallReturnPickup(ticketId: Long): CancelRequestReviewResult {
        return try {
            val res = JSONObject(call("POST", "/fulfillment/aftersales/$ticketId/pickup-recall", JSONObject().toString()))
            val data = res.optionalObject("data") ?: JSONObject()
            CancelRequestReviewResult(
                success = data.optBoolean("success", false),
                message = data.optString("message", ""),
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    override fun cancelReturnPickup(ticketId: Long): CancelRequestReviewResult {
        return try {
            val res = JSONObject(call("POST", "/fulfillment/aftersales/$ticketId/pickup-cancel", JSONObject().toString()))
            val data = res.optionalObject("data") ?: JSONObject()
            CancelRequestReviewResult(
                success = data.optBoolean("success", false),
                message = data.optString("message", ""),
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    override fun verifyReturnPickup(ticketId: Long, pass: Boolean, reason: String): CancelRequestReviewResult {
        return try {
            // pass and reason go into the body unchanged. The reason is not trimmed here, unlike
            // the order-level reasons above.
            val body = JSONObject().put("pass", pass).put("reason", reason).toString()
            val res = JSONObject(call("POST", "/fulfillment/aftersales/$ticketId/verify", body))
            val data = res.optionalObject("data") ?: JSONObject()
            CancelRequestReviewResult(
                success = data.optBoolean("success", false),
                message = data.optString("message", ""),
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    /**
     * The limit check sits inside the try, so an out-of-range limit also leaves as
     * IllegalStateException. Its message contains no '{', so backendMessageOf returns it as is.
     */
    override fun fetchAftersales(status: String?, limit: Int): AftersaleTicketPage {
        return try {
        require(limit in 1..200) { "limit must be between 1 and 200" }
        // status is appended only when non-blank, and it is trimmed and form-encoded first. For
        // example, limit 50 and status 'A B' give limit=50&status=A+B.
        val query = buildString {
            append("limit=").append(limit)
            status?.takeIf { it.isNotBlank() }?.let { append("&status=").append(encodeQuery(it)) }
        }
        val res = JSONObject(call("GET", "/fulfillment/aftersales?$query"))
        val data = res.requiredObject("data")
        val arr = data.requiredArray("items")
        // Without a stats object every counter in the page defaults to 0.
        val stats = data.optionalObject("stats") ?: JSONObject()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val pickup = o.optionalObject("pickup")
            val gxdImageArr = o.optionalArray("productImages")
            val gxdProductNames = o.optionalArray("productLines")?.toStringList() ?: emptyList()
            // type and typeText default to REFUND and 售后 when absent. pickupActive is false
            // without a pickup object, and pickupDelivered is true only when a pickup object
            // exists and its deliveredAt is non-blank.
            AftersaleTicket(
                id = o.requiredLong("id"),
                orderNo = o.requiredString("orderNo"),
                nickname = o.optionalString("nickname"),
                type = o.optString("type", "REFUND"),
                typeText = o.optString("typeText", "售后"),
                reason = o.optionalString("reason"),
                description = o.optionalString("description"),
                amountCent = o.optLong("amountCent", 0L),
                refundAmountCent = o.optLong("refundAmountCent", 0L),
                status = o.optString("status", ""),
                statusText = o.optString("statusText", ""),
                createdAt = o.optionalString("createdAt"),
                productName = o.optionalString("productName"),
                qty = o.optLong("qty", 0L),
                evidenceImages = o.optionalArray("evidenceImages")?.toStringList() ?: emptyList(),
                rejectReason = o.optionalString("rejectReason"),
                refundItemsText = o.optionalString("refundItemsText"),
                pickupActive = pickup?.optBoolean("active", false) ?: false,
                pickupStatusText = pickup?.optionalString("statusText"),
                pickupDelivered = !pickup?.optionalString("deliveredAt").isNullOrBlank(),
                // 商品图与 productLines 中的商品名按下标对应
                products = (0 until (gxdImageArr?.length() ?: 0)).map { jj ->
                    val item = gxdImageArr!!.getJSONObject(jj)
                    // The !! above runs only inside a non-empty range, and that range exists only
                    // when the image array is non-null. A missing imageUrl becomes an empty
                    // string.
                    val url = item.optionalString("imageUrl") ?: ""
                    // The name is the productLines entry at the same index, then the image item's
                    // own productName, then the literal 商品. A productLines list shorter than the
                    // image list therefore still gives every image a name.
                    AftersaleProduct(
                        imageUrl = url,
                        line = gxdProductNames.getOrNull(jj)
                            ?: item.optionalString("productName")
                            ?: "商品",
                    )
                },
                orderPaidCent = o.optLong("orderPaidCent", 0L),
                orderPayableCent = o.optLong("orderPayableCent", 0L),
                orderRefundCent = o.optLong("orderRefundCent", 0L),
                takeoutLabel = o.optionalString("takeoutLabel"),
            )
        }
        AftersaleTicketPage(
            items = items,
            pending = stats.optLong("pending", 0L),
            approved = stats.optLong("approved", 0L),
            warehouseConfirmed = stats.optLong("warehouseConfirmed", 0L),
            refunded = stats.optLong("refunded", 0L),
            rejected = stats.optLong("rejected", 0L),
        )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    /**
     * Missing counters default to 0, and any failure is wrapped as IllegalStateException like the
     * after-sale calls.
     */
    override fun fetchTodayStats(): TodayStats {
        return try {
            val res = JSONObject(call("GET", "/fulfillment/today-stats"))
            val data = res.requiredObject("data")
            TodayStats(
                orderCount = data.optLong("todayOrderCount", 0L),
                salesCent = data.optLong("todaySalesCent", 0L),
                memberCent = data.optLong("todayMemberCent", 0L),
                refundCent = data.optLong("todayRefundCent", 0L),
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    override fun fetchRiderLocation(orderId: String): RiderLocationInfo {
        return try {
            // Validation happens inside the try, so an invalid order id surfaces as
            // IllegalStateException carrying the require message.
            val path = validatePathSegment(orderId, "orderId")
            val res = JSONObject(call("GET", "/fulfillment/orders/$path/rider-location"))
            val data = res.requiredObject("data")
            // lat, lng and locTime default to zero when absent, while the text fields stay
            // nullable.
            RiderLocationInfo(
                available = data.optBoolean("available", false),
                expressStatus = data.optionalString("expressStatus"),
                expressStatusText = data.optionalString("expressStatusText"),
                riderName = data.optionalString("riderName"),
                riderMobile = data.optionalString("riderMobile"),
                lat = data.optDouble("lat", 0.0),
                lng = data.optDouble("lng", 0.0),
                locTime = data.optLong("locTime", 0L),
                staticMapUrl = data.optionalString("staticMapUrl"),
                message = data.optionalString("message"),
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    override fun fetchCourierDetail(orderId: String): CourierDetailInfo {
        return try {
            val path = validatePathSegment(orderId, "orderId")
            val res = JSONObject(call("GET", "/fulfillment/orders/$path/courier-detail"))
            val data = res.requiredObject("data")
            // Elements of trace that are not objects are skipped by mapNotNull, and a missing
            // trace array gives an empty list.
            val trace = data.optJSONArray("trace")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val t = arr.optJSONObject(i) ?: return@mapNotNull null
                    CourierTraceItem(
                        time = t.optLong("time", 0L),
                        status = t.optionalString("status") ?: "",
                        statusText = t.optionalString("statusText") ?: "",
                        desc = t.optionalString("desc") ?: "",
                    )
                }
            } ?: emptyList()
            // Backend keys are renamed on the way in: orderCode fills orderNo, and the
            // expressWorker fields fill the rider fields. The three decimal amounts use NaN as the
            // optDouble fallback and then takeIf, so a missing or non-numeric value becomes null
            // instead of 0.0.
            CourierDetailInfo(
                available = data.optBoolean("available", false),
                message = data.optionalString("message"),
                orderNo = data.optionalString("orderCode") ?: "",
                expressStatus = data.optionalString("expressStatus") ?: "",
                expressStatusText = data.optionalString("expressStatusText") ?: "",
                riderName = data.optionalString("expressWorkerName") ?: "",
                riderMobile = data.optionalString("expressWorkerPhone") ?: "",
                actualFeeYuan = data.optDouble("actualFeeYuan", Double.NaN).takeIf { !it.isNaN() },
                deliveryFeeYuan = data.optDouble("deliveryFeeYuan", Double.NaN).takeIf { !it.isNaN() },
                deliveryDistanceKm = data.optDouble("deliveryDistanceKm", Double.NaN).takeIf { !it.isNaN() },
                workerLocation = data.optionalString("workerLocation") ?: "",
                lng = data.optDouble("lng", 0.0),
                lat = data.optDouble("lat", 0.0),
                locTime = data.optLong("locTime", 0L),
                staticMapUrl = data.optionalString("staticMapUrl"),
                trace = trace,
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    override fun fetchDispatchMapCanvas(selectedIds: List<String>): DispatchMapCanvas {
        // Selected ids are trimmed, blanks are removed and duplicates are dropped, keeping first
        // occurrence order. For example, ['12', ' 7', '12', ''] becomes 12,7 and is sent as the
        // single encoded parameter ?selected=12%2C7.
        val sel = selectedIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // With nothing selected the path carries no query string at all.
        val query = if (sel.isEmpty()) {
            ""
        } else {
            "?selected=" + URLEncoder.encode(sel.joinToString(","), "UTF-8")
        }
        val res = JSONObject(call("GET", "/fulfillment/dispatch-map-canvas$query"))
        // Missing points or farIds arrays become empty, but each point still needs orderId and
        // orderNo.
        val data = res.requiredObject("data")
        val points = data.optJSONArray("points") ?: JSONArray()
        val farIds = data.optJSONArray("farIds") ?: JSONArray()
        // storeX and storeY fall back to -1.0 when absent, while storeLng and storeLat fall back
        // to 0.0.
        return DispatchMapCanvas(
            mapUrl = data.optionalString("mapUrl") ?: "",
            points = (0 until points.length()).map { i ->
                val p = points.getJSONObject(i)
                DispatchMapCanvasPoint(
                    orderId = p.requiredLong("orderId").toString(),
                    orderNo = p.requiredString("orderNo"),
                    label = p.optionalString("label") ?: "",
                    x = p.optDouble("x", 0.0),
                    y = p.optDouble("y", 0.0),
                    lng = p.optDouble("lng", 0.0),
                    lat = p.optDouble("lat", 0.0),
                    selected = p.optBoolean("selected", false),
                    seq = p.optInt("seq", 0),
                )
            },
            candidateCount = data.optInt("candidateCount", 0),
            noCoordsCount = data.optInt("noCoordsCount", 0),
            storeX = data.optDouble("storeX", -1.0),
            storeY = data.optDouble("storeY", -1.0),
            storeLng = data.optDouble("storeLng", 0.0),
            storeLat = data.optDouble("storeLat", 0.0),
            farIds = (0 until farIds.length()).map { farIds.optString(it) },
        )
    }

    /**
     * Blank entries are removed before the size checks. Four entries with one blank therefore pass
     * the at-most-three rule, while an all-blank list fails the first check.
     */
    override fun dispatchBatch(orderIds: List<String>): DispatchBatchResult {
        val ids = orderIds.map { it.trim() }.filter { it.isNotEmpty() }
        require(ids.isNotEmpty()) { "orderIds is required" }
        require(ids.size <= 3) { "联单一次最多 3 单" }
        val body = JSONObject().put("orderIds", JSONArray(ids.map { it.toLongOrNull() ?: 0L })).toString()
        val res = JSONObject(call("POST", "/fulfillment/orders/dispatch-batch", body))
        val data = res.requiredObject("data")
        // results defaults to an empty array. okCount and failCount are taken from the reply and
        // are not recomputed from the result list.
        val arr = data.optJSONArray("results") ?: JSONArray()
        return DispatchBatchResult(
            okCount = data.optLong("okCount", 0L),
            failCount = data.optLong("failCount", 0L),
            results = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                DispatchBatchItem(
                    orderId = o.requiredLong("orderId").toString(),
                    orderNo = o.optionalString("orderNo") ?: "",
                    ok = o.optBoolean("ok", false),
                    carrier = o.optionalString("carrier"),
                    feeCent = o.optLong("feeCent", 0L),
                    supplierOrderId = o.optionalString("supplierOrderId"),
                    error = o.optionalString("error"),
                )
            },
        )
    }

    /**
     * All amounts, including refundableCent and the per-item figures, are taken as sent and never
     * recomputed locally from the paid and refunded totals.
     */
    override fun fetchRefundPreview(orderId: String): RefundPreview {
        val path = validatePathSegment(orderId, "orderId")
        val res = JSONObject(call("GET", "/fulfillment/orders/$path/refund-preview"))
        val data = res.requiredObject("data")
        val arr = data.requiredArray("items")
        return RefundPreview(
            orderId = data.requiredLong("orderId"),
            orderNo = data.requiredString("orderNo"),
            paidAmountCent = data.optLong("paidAmountCent", 0L),
            refundAmountCent = data.optLong("refundAmountCent", 0L),
            inFlightCent = data.optLong("inFlightCent", 0L),
            refundableCent = data.optLong("refundableCent", 0L),
            inTransit = data.optBoolean("inTransit", false),
            goodsAllRefunded = data.optBoolean("goodsAllRefunded", false),
            weighDiffRefundCent = data.optLong("weighDiffRefundCent", 0L),
            items = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // saleMode stays the raw string here, defaulting to PIECE, whereas mapScanResponse
                // turns the same field into the SaleMode enum.
                RefundPreviewItem(
                    orderItemId = o.requiredLong("orderItemId"),
                    productName = o.requiredString("productName"),
                    skuName = o.optString("skuName", ""),
                    saleMode = o.optString("saleMode", "PIECE"),
                    quantity = o.optLong("quantity", 0L),
                    unitPriceCent = o.optLong("unitPriceCent", 0L),
                    itemPaidCent = o.optLong("itemPaidCent", 0L),
                    itemRefundedCent = o.optLong("itemRefundedCent", 0L),
                    itemRefundableCent = o.optLong("itemRefundableCent", 0L),
                    itemDiffCent = o.optLong("itemDiffCent", 0L),
                    itemActualCent = o.optLong("itemActualCent", 0L),
                    itemOrderedCent = o.optLong("itemOrderedCent", 0L),
                    actualWeightGram = o.optLong("actualWeightGram", 0L),
                    orderedQty = o.optLong("orderedQty", 0L),
                )
            },
        )
    }

    override fun fetchCompletedOrders(
        keyword: String?,
        limit: Int,
        dateFrom: String?,
        dateTo: String?,
    ): List<CompletedOrderSummary> {
        require(limit in 1..200) { "limit must be between 1 and 200" }
        // Each optional filter is added only when non-blank, and it is trimmed and form-encoded
        // first. For example, limit 20 with keyword 'a b' and no dates gives limit=20&keyword=a+b.
        val query = buildString {
            append("limit=").append(limit)
            keyword?.takeIf { it.isNotBlank() }?.let { append("&keyword=").append(encodeQuery(it)) }
            dateFrom?.takeIf { it.isNotBlank() }?.let { append("&dateFrom=").append(encodeQuery(it)) }
            dateTo?.takeIf { it.isNotBlank() }?.let { append("&dateTo=").append(encodeQuery(it)) }
        }
        val root = JSONObject(call("GET", "/fulfillment/orders/completed?$query"))
        val data = root.requiredObject("data")
        val rows = data.requiredArray("items")
        return (0 until rows.length()).map { i -> mapCompletedOrderSummary(rows.getJSONObject(i)) }
    }

    /**
     * 从异常消息中第一个 '{' 起取 JSON 体的 message；取不到时用原消息。
     */
    private fun backendMessageOf(error: Exception): String {
        // A failure that carries no message maps to the fixed fallback text.
        val message = error.message ?: return "操作失败：后端不可用"
        val start = message.indexOf('{')
        val probe = (if (start >= 0) message.substring(start) else "").trim()
        // Without a '{' the probe is empty, so JSONObject throws, runCatching turns that into null
        // and the full message is returned. Text ending in {"message":"sold out"} yields sold out,
        // while a JSON body whose message is blank also falls back to the full text.
        return runCatching { JSONObject(probe).optString("message").ifBlank { null } }.getOrNull()
            ?: message
    }

    /**
     * The reason key is left out when reason is null or blank, so the body may be an empty object.
     * reissueOf and message become empty strings when absent.
     */
    override fun createReissue(orderId: String, reason: String?): ReissueResult {
        return try {
            val path = validatePathSegment(orderId, "orderId")
            val body = JSONObject()
            reason?.takeIf { it.isNotBlank() }?.let { body.put("reason", it) }
            val res = JSONObject(call("POST", "/fulfillment/orders/$path/reissue", body.toString()))
            val data = res.requiredObject("data")
            ReissueResult(
                orderNo = data.requiredString("orderNo"),
                reissueOf = data.optString("reissueOf"),
                message = data.optString("message"),
            )
        } catch (e: Exception) {
            throw IllegalStateException(backendMessageOf(e))
        }
    }

    /**
     * deliveryType defaults to NORMAL and is upper-cased with Locale.ROOT, so the result does not
     * depend on the device locale. mobileMasked falls back to the plain mobile field.
     */
    private fun mapCompletedOrderSummary(order: JSONObject): CompletedOrderSummary =
        CompletedOrderSummary(
            id = order.requiredLong("id").toString(),
            orderNo = order.requiredString("orderNo"),
            nickname = order.optionalString("nickname"),
            mobileMasked = order.optionalString("mobileMasked") ?: order.optionalString("mobile"),
            deliveryType = (order.optionalString("deliveryType") ?: "NORMAL").uppercase(Locale.ROOT),
            deliveryAddress = order.optionalString("deliveryAddress"),
            pickupStoreName = order.optionalString("pickupStoreName"),
            itemCount = order.optionalLong("itemCount") ?: 0L,
            firstName = order.optionalString("firstName"),
            paidAmountCent = order.optionalLong("paidAmountCent") ?: 0L,
            refundAmountCent = order.optionalLong("refundAmountCent") ?: 0L,
            reissueActive = order.optBoolean("reissueActive", false),
            aftersalePending = mapAftersalePending(order.optionalObject("aftersalePending")),
            createTime = order.optionalString("createTime"),
            goodsAmountCent = order.optLong("goodsAmountCent", 0L),
            packFeeCent = order.optLong("packFeeCent", 0L),
            deliveryFeeCent = order.optLong("deliveryFeeCent", 0L),
            deliveryDate = order.optionalString("deliveryDate"),
            deliveryTimeText = order.optionalString("deliveryTimeText"),
            customerName = order.optionalString("customerName"),
            remark = order.optionalString("remark"),
            carrierOrderNo = order.optionalString("carrierOrderNo"),
            pickupCode = order.optionalString("pickupCode"),
            pickupVerified = order.optBoolean("pickupVerified", false),
            gxdRiderName = order.optionalString("gxdRiderName"),
            gxdRiderMobile = order.optionalString("gxdRiderMobile"),
            displaySequenceLabel = order.optionalString("displaySequenceLabel"),
        )

    /**
     * Absent pending info gives null, which both summary mappers store unchanged.
     */
    private fun mapAftersalePending(obj: JSONObject?): AftersalePendingInfo? {
        if (obj == null) return null
        return AftersalePendingInfo(
            id = obj.optLong("id", 0L),
            status = obj.optString("status", ""),
            type = obj.optString("type", "REFUND"),
            typeText = obj.optString("typeText", "售后"),
            reason = obj.optionalString("reason"),
            amountCent = obj.optLong("amountCent", 0L),
        )
    }

    /**
     * Every request passes through here once. GET calls leave body and key null, and the returned
     * string is the raw response body that each caller parses.
     */
    private fun call(
        method: String,
        path: String,
        body: String? = null,
        idempotencyKey: String? = null,
    ): String = transport(method, path, body, idempotencyKey)

    /**
     * Walks data to detail, then reads the order object and the items array from detail.
     */
    private fun mapScanResponse(response: String, warehouseId: String): PosOrder {
        val root = JSONObject(response)
        val data = root.requiredObject("data")
        val detail = data.requiredObject("detail")
        val order = detail.requiredObject("order")
        val itemArray = detail.requiredArray("items")
        val orderId = order.requiredLong("id").toString()
        val orderNo = order.requiredString("orderNo")
        // Prefers data.fulfillmentCode and falls back to the order's own field, which optString
        // turns into an empty string when both are missing.
        val fulfillmentCode = data.optString("fulfillmentCode", order.optString("fulfillmentCode"))
        // warehouseId comes from the order's storeId unless that is blank, and then from the
        // caller. deliveryMethod holds the enum mapping, while deliveryType keeps the raw text and
        // defaults to NORMAL.
        return PosOrder(
            id = orderId,
            orderNo = orderNo,
            fulfillmentCode = fulfillmentCode,
            warehouseId = order.optString("storeId").ifBlank { warehouseId },
            deliveryMethod = deliveryMethod(order.optString("deliveryType")),
            items = (0 until itemArray.length()).map { index ->
                val item = itemArray.getJSONObject(index)
                // expectedQuantity defaults to 1 and presetTareGram to 0 when missing, but
                // expectedWeightGram stays nullable.
                PosOrderItem(
                    id = item.requiredLong("orderItemId").toString(),
                    productId = item.requiredLong("productId").toString(),
                    skuId = item.requiredLong("skuId").toString(),
                    productName = item.requiredString("productName"),
                    skuName = item.requiredString("skuName"),
                    saleMode = saleMode(item.optString("saleMode")),
                    expectedQuantity = item.optInt("quantity", 1),
                    unitPriceCent = item.optLong("unitPriceCent", 0L),
                    expectedWeightGram = item.optionalLong("estimateWeightGram"),
                    barcode = item.optionalString("barcode"),
                    presetTareGram = item.optionalLong("presetTareGram") ?: 0L,
                )
            },
            deliveryType = order.optionalString("deliveryType") ?: "NORMAL",
            pickupCode = order.optionalString("pickupCode"),
        )
    }

    /**
     * Status fields are upper-cased with Locale.ROOT so that comparisons elsewhere do not depend
     * on the source's casing. deliveryHasCoords defaults to true when absent, unlike the other
     * booleans here, which default to false.
     */
    private fun mapOrderSummary(order: JSONObject): FulfillmentOrderSummary {
        val imageArr = order.optionalArray("productImages")
        val supplierDelivery = order.optionalObject("supplierDelivery")
        // displaySequenceLabel falls back to a label built from displaySequenceNo, so 5 gives 外卖 5
        // 号 and a missing number gives 外卖 0 号. member is true only when customerIdentity equals
        // MEMBER, ignoring case.
        return FulfillmentOrderSummary(
            id = order.requiredLong("id").toString(),
            orderNo = order.requiredString("orderNo"),
            displaySequenceLabel = order.optionalString("displaySequenceLabel")
                ?: ("外卖 ${order.optInt("displaySequenceNo", 0)} 号"),
            orderStatus = order.requiredString("orderStatus").uppercase(Locale.ROOT),
            weighStatus = order.requiredString("weighStatus").uppercase(Locale.ROOT),
            customerIdentityLabel = order.optionalString("customerIdentityLabel") ?: "普通用户",
            member = order.optString("customerIdentity").equals("MEMBER", ignoreCase = true),
            nickname = order.optionalString("nickname"),
            mobileMasked = order.optionalString("mobileMasked") ?: order.optionalString("mobile"),
            fulfillmentCode = order.requiredString("fulfillmentCode"),
            fulfillmentStatus = order.requiredString("fulfillmentStatus").uppercase(Locale.ROOT),
            carrierOrderNo = order.optionalString("carrierOrderNo"),
            deliveryType = (order.optionalString("deliveryType") ?: "NORMAL").uppercase(Locale.ROOT),
            pickupCode = order.optionalString("pickupCode"),
            deliveryCancelled = order.optBoolean("deliveryCancelled", false),
            refundAmountCent = order.optLong("refundAmountCent", 0L),
            deliveryFeeCent = order.optLong("deliveryFeeCent", 0L),
            cancelRequestReason = order.optionalObject("cancelRequest")
                ?.optString("reason", ""),
            aftersalePending = mapAftersalePending(order.optionalObject("aftersalePending")),
            hasWeighItems = order.optBoolean("hasWeighItems", false),
            createdAt = order.optionalString("createdAt"),
            goodsAmountCent = order.optLong("goodsAmountCent", 0L),
            payableAmountCent = order.optLong("payableAmountCent", 0L),
            paidAmountCent = order.optLong("paidAmountCent", 0L),
            packFeeCent = order.optLong("packFeeCent", 0L),
            deliveryDate = order.optionalString("deliveryDate"),
            deliveryTimeText = order.optionalString("deliveryTimeText"),
            deliverySlotStart = order.optionalString("deliverySlotStart") ?: "",
            hubPending = order.optBoolean("hubPending", false),
            supplierDeliveryPending = order.optBoolean("supplierDeliveryPending", false),
            supplierDeliveryPhotos = supplierDelivery?.optionalArray("photos")?.toStringList() ?: emptyList(),
            supplierDeliveryNote = supplierDelivery?.optString("note", "") ?: "",
            supplierDeliveredAt = supplierDelivery?.optionalString("deliveredAt") ?: "",
            supplierName = supplierDelivery?.optionalString("supplierName") ?: "",
            gxdPickPhotos = order.optionalArray("gxdPickPhotos")?.toStringList() ?: emptyList(),
            gxdFinishPhotos = order.optionalArray("gxdFinishPhotos")?.toStringList() ?: emptyList(),
            deliveryAddress = order.optionalString("deliveryAddress"),
            deliveryHasCoords = order.optBoolean("deliveryHasCoords", true),
            remark = order.optionalString("remark"),
            gxdRiderName = order.optionalString("gxdRiderName"),
            gxdRiderMobile = order.optionalString("gxdRiderMobile"),
            expressStatus = order.optString("expressStatus", ""),
            gxdLastPushStatus = order.optString("gxdLastPushStatus", ""),
            gxdDispatchedAt = order.optionalString("gxdDispatchedAt"),
            pickupVerified = order.optBoolean("pickupVerified", false),
            products = imageArr?.let { arr ->
                (0 until arr.length()).map { i ->
                    val item = arr.getJSONObject(i)
                    // Each preview needs a productName, while imageUrl may be null. Without
                    // productImages the product list is empty.
                    FulfillmentProductPreview(
                        name = item.requiredString("productName"),
                        imageUrl = item.optionalString("imageUrl"),
                    )
                }
            } ?: emptyList(),
            productLines = order.optionalArray("productLines")?.toStringList() ?: emptyList(),
        )
    }

    /**
     * message reports whether the reply had an adjustment object. An adjustment holding only
     * amountCent 120 gives Backend recalculated weighing diff: NO_DIFFERENCE 120 (UNKNOWN).
     */
    private fun mapSubmitResponse(response: String): SubmittedWeighResponse {
        val root = JSONObject(response)
        val data = root.requiredObject("data")
        val acceptedEvents = data.optionalArray("acceptedEventIds")?.toStringList() ?: emptyList()
        val adjustment = data.optionalObject("adjustment")
        val message = if (adjustment == null) {
            "Backend accepted weighing result; no adjustment is required"
        } else {
            "Backend recalculated weighing diff: ${adjustment.optString("diffType", "NO_DIFFERENCE")} ${adjustment.optionalLong("amountCent") ?: 0L} (${adjustment.optString("status", "UNKNOWN")})"
        }
        // 从返回的 order 对象提取重量结算信息
        val order = data.optionalObject("order")
        // The settlement is null when the response has no "order" object. Its adjustmentStatus
        // defaults to "SUCCEEDED" when there is no adjustment, unlike the "UNKNOWN" default used
        // in the message above.
        val settlement = order?.let { o ->
            WeighSettlement(
                diffType = o.optString("diffType", "NONE"),
                diffAmountCent = o.optionalLong("diffAmountCent") ?: 0L,
                adjustmentStatus = adjustment?.optString("status", "SUCCEEDED") ?: "SUCCEEDED",
                actualPayableAmountCent = o.optionalLong("actualPayableAmountCent"),
                items = o.optionalArray("items")?.let { itemsArr ->
                    (0 until itemsArr.length()).map { i ->
                        val item = itemsArr.getJSONObject(i)
                        // Settlement items take their order item id from the backend's id field.
                        WeighSettlementItem(
                            orderItemId = item.requiredLong("id").toString(),
                            actualWeightGram = item.optionalLong("actualWeightGram"),
                            actualAmountCent = item.optionalLong("actualAmountCent"),
                        )
                    }
                } ?: emptyList(),
            )
        }
        // acceptedEventIds and duplicateEventIds each default to an empty list when absent.
        return SubmittedWeighResponse(
            acceptedEventIds = acceptedEvents,
            duplicateEventIds = data.optionalArray("duplicateEventIds")?.toStringList() ?: emptyList(),
            backendMessage = message,
            settlement = settlement,
        )
    }

    /**
     * The recommendation flags default to false when that object is missing, and wallet is null
     * without a wallet object.
     */
    private fun mapDeliveryQuoteResponse(response: String): DeliveryQuoteResult {
        val root = JSONObject(response)
        val data = root.requiredObject("data")
        val recommendation = data.optionalObject("recommendation")
        val wallet = data.optionalObject("wallet")
        return DeliveryQuoteResult(
            systemDeliveryType = data.requiredString("systemDeliveryType"),
            gateway = data.requiredString("gateway"),
            quotes = data.requiredArray("quotes").toDeliveryQuotes(),
            huolalaRecommended = recommendation?.optBoolean("huolalaRecommended", false) ?: false,
            recommendationForced = recommendation?.optBoolean("forced", false) ?: false,
            wallet = wallet?.let {
                // isNull is true both for an explicit JSON null and for a missing key, so
                // balanceCent is null in either case, which keeps an absent balance apart from a
                // balance of 0.
                ErrandWallet(
                    ready = it.optBoolean("ready", false),
                    balanceCent = if (it.isNull("balanceCent")) null else it.optLong("balanceCent"),
                    arrearsCent = it.optLong("arrearsCent", 0L),
                )
            },
        )
    }

    /**
     * Every field here is read with the required helpers, and finalFeeCent sits inside the nested
     * feeAdjustment object.
     */
    private fun mapDeliveryDispatchResponse(response: String): DeliveryDispatchResult {
        val root = JSONObject(response)
        val data = root.requiredObject("data")
        return DeliveryDispatchResult(
            orderId = data.requiredLong("orderId").toString(),
            selectedQuote = data.requiredObject("selectedQuote").toDeliveryQuote(),
            supplierOrderId = data.requiredString("supplierOrderId"),
            finalFeeCent = data.requiredObject("feeAdjustment").requiredLong("finalFeeCent"),
        )
    }

    /**
     * pickupState defaults to UNAVAILABLE and is upper-cased. payStatusText is derived from
     * orderStatus by pickupPayStatusText.
     */
    private fun mapPickupPreview(data: JSONObject): PickupOrderPreview {
        val items = data.optionalArray("items")
        // itemCount uses the itemCount field when present, else the item array's length, else 0,
        // so a reply with no itemCount and three items gives 3. createdAtText converts createdAt
        // to device-local time and uses createdAtText only when createdAt is absent, and an
        // unparseable createdAt is shown as received.
        return PickupOrderPreview(
            orderId = data.requiredLong("id").toString(),
            orderNo = data.requiredString("orderNo"),
            pickupState = (data.optionalString("pickupState") ?: "UNAVAILABLE").uppercase(Locale.ROOT),
            pickupCode = data.optionalString("pickupCode"),
            pickupStoreName = data.optionalString("pickupStoreName"),
            pickupStoreAddr = data.optionalString("pickupStoreAddr"),
            pickupReadyText = data.optionalString("pickupReadyText"),
            nickname = data.optionalString("nickname"),
            mobileMasked = data.optionalString("mobileMasked") ?: data.optionalString("mobile"),
            payStatusText = pickupPayStatusText(data.optionalString("orderStatus")),
            goodsAmountCent = data.optionalLong("goodsAmountCent"),
            payableAmountCent = data.optionalLong("payableAmountCent"),
            itemCount = (data.optionalLong("itemCount")?.toInt() ?: items?.length()?.takeIf { it > 0 } ?: 0),
            items = items?.toPickupOrderItems() ?: emptyList(),
            remark = data.optionalString("remark"),
            createdAtText = data.optionalString("createdAt")?.let { isoUtcToLocalDateTime(it) }
                ?: data.optionalString("createdAtText"),
        )
    }

    /**
     * Runs mapPickupPreview on the same data object and then adds the verification fields.
     */
    private fun mapPickupVerify(data: JSONObject): PickupVerifyResult {
        val lottery = data.optionalObject("lottery")
        // verifiedAtText prefers a numeric pickupVerifiedAt converted to device-local time and
        // otherwise takes the field as text. When the backend sends no storeProfitText, it is
        // composed from storeProfitCent with formatCentText. lotteryTitle tries title, then
        // activityTitle.
        return PickupVerifyResult(
            preview = mapPickupPreview(data),
            verifiedAtText = data.optionalLong("pickupVerifiedAt")?.let { epochMillisToLocalDateTime(it) }
                ?: data.optionalString("pickupVerifiedAt"),
            verifiedBy = data.optionalString("pickupVerifiedBy"),
            storeProfitCent = data.optionalLong("storeProfitCent"),
            storeProfitText = data.optionalString("storeProfitText")
                ?: data.optionalLong("storeProfitCent")?.let { "门店档 ¥${formatCentText(it)} 已入店钱包" },
            alreadyCompleted = data.optBoolean("alreadyCompleted", false),
            lotteryWon = lottery?.optBoolean("won", false) ?: false,
            lotteryTitle = lottery?.optionalString("title") ?: lottery?.optionalString("activityTitle"),
        )
    }

    /**
     * Keys are tried in order: productName then name for the name, spec then skuName then specName
     * for the spec, and amountCent then amount for the amount.
     */
    private fun JSONArray.toPickupOrderItems(): List<PickupOrderItem> = (0 until length()).map { index ->
        val item = getJSONObject(index)
        PickupOrderItem(
            name = item.optionalString("productName") ?: item.requiredString("name"),
            spec = item.optionalString("spec")
                ?: item.optionalString("skuName")
                ?: item.optionalString("specName"),
            quantityText = item.optQuantityText(),
            amountCent = item.optionalLong("amountCent") ?: item.optionalLong("amount"),
        )
    }

    /**
     * Whole numbers lose their decimal part and fractions keep it, so 2.0 gives 2, 1.5 gives 1.5
     * and 3 gives 3. A blank string, a missing value or any other type gives 1.
     */
    private fun JSONObject.optQuantityText(): String = when (val quantity = opt("quantity")) {
        is Number -> if (quantity.toDouble() == quantity.toLong().toDouble()) {
            quantity.toLong().toString()
        } else {
            quantity.toString()
        }
        is String -> quantity.ifBlank { "1" }
        else -> "1"
    }

    /**
     * orderItemId must parse as a Long, or toLong throws. A blank sourceType becomes DEVICE, and
     * weighedAt is sent as a device-local date-time string rather than epoch millis.
     */
    private fun WeighResult.toJson(): JSONObject = JSONObject()
        .put("orderItemId", orderItemId.toLong())
        .put("deviceEventId", deviceEventId)
        .put("sourceType", sourceType.ifBlank { "DEVICE" })
        .put("grossWeightGram", grossWeightGram)
        .put("tareWeightGram", tareWeightGram)
        .put("netWeightGram", netWeightGram)
        .put("stable", stable)
        .put("weighedAt", epochMillisToLocalDateTime(weighedAtEpochMs))
        .apply {
            // 只有能解析为正数的商品 id 才带上
            recognizedProductId?.toLongOrNull()?.takeIf { it > 0L }?.let { put("recognizedProductId", it) }
            // aiConfidence is added only when non-null. aiResult is added only with a non-blank
            // model version, and it also carries tareSource by enum name.
            aiConfidence?.let { put("aiConfidence", it) }
            if (!aiModelVersion.isNullOrBlank()) {
                put(
                    "aiResult",
                    JSONObject()
                        .put("modelVersion", aiModelVersion)
                        .put("tareSource", tareSource.name),
                )
            }
        }

    /**
     * Both query values are trimmed and form-encoded. classId and minConfidencePercent use getInt,
     * which throws JSONException when the key is missing or not numeric, so one malformed mapping
     * fails the whole fetch. activationCode is trimmed and is empty when absent.
     */
    override fun fetchAiCatalog(vendor: String, modelVersion: String): AiCatalogFetchResult {
        val q = "vendor=" + encodeQuery(vendor) + "&modelVersion=" + encodeQuery(modelVersion)
        val res = JSONObject(call("GET", "/devices/ai-mappings?$q"))
        val data = res.requiredObject("data")
        val items = data.requiredArray("items")
        val mappings = (0 until items.length()).map { i ->
            val o = items.getJSONObject(i)
            AiCatalogMapping(
                classId = o.getInt("classId"),
                productId = o.requiredLong("productId").toString(),
                skuId = o.requiredLong("skuId").toString(),
                displayName = o.requiredString("displayName"),
                minimumConfidencePercent = o.getInt("minConfidencePercent"),
            )
        }
        return AiCatalogFetchResult(
            mappings = mappings,
            activationCode = data.optString("aiActivationCode", "").trim(),
        )
    }

    /**
     * The request body is whatever PickupLookupForm.parse produces from the raw lookup text, and
     * the reply's data object is mapped by mapPickupPreview.
     */
    override fun previewPickupOrder(lookup: String): PickupOrderPreview =
        mapPickupPreview(JSONObject(call("POST", "/fulfillment/pickup/preview", PickupLookupForm.parse(lookup))).requiredObject("data"))

    /**
     * Sends the same lookup body as the preview but to the verify endpoint, and maps the reply
     * through mapPickupVerify.
     */
    override fun verifyPickupOrder(lookup: String): PickupVerifyResult =
        mapPickupVerify(JSONObject(call("POST", "/fulfillment/pickup/verify", PickupLookupForm.parse(lookup))).requiredObject("data"))

    /**
     * The blank check runs before the try, so a blank order number throws
     * IllegalArgumentException. Any later failure returns a result with ok false, no printers and
     * the text from backendMessageOf.
     */
    override fun reprintFeieReceipt(orderNo: String): FeieReprintResult {
        require(orderNo.isNotBlank()) { "orderNo is required" }
        return try {
            val res = JSONObject(call("POST", "/fulfillment/orders/reprint-receipt", JSONObject().put("orderNo", orderNo.trim()).toString()))
            val data = res.requiredObject("data")
            val printers = data.requiredArray("printers")
            val printerNames = (0 until printers.length()).map { printers.getJSONObject(it).optString("printerName") }
            // The message comes from the first printer whose status is not SUCCESS, provided that
            // message is non-blank; otherwise it lists all printer names joined by 、. ok is taken
            // from the reply, not derived from the statuses, so printers A with SUCCESS and B
            // failing with message offline give message offline and whatever ok the backend sent.
            val failed = (0 until printers.length()).map { printers.getJSONObject(it) }.firstOrNull { it.optString("status") != "SUCCESS" }
            val ok = data.optBoolean("ok", false)
            val backendMessage = failed?.optString("message")?.ifBlank { null }
            val message = backendMessage
                ?: "订单小票已下发飞鹅云打印机（${printerNames.joinToString("、")}）"
            FeieReprintResult(ok, printerNames, message)
        } catch (e: Exception) {
            FeieReprintResult(false, emptyList(), backendMessageOf(e))
        }
    }

    /**
     * Holds the pure helpers: payload and time formatting, the three idempotency key builders,
     * which share sha256, and the input checks and enum mappings used by the instance methods.
     */
    companion object {
        /** 配货码补齐 ZXS:F:1: 前缀；已带前缀的原样返回。 */
        fun qrPayloadFor(code: String): String {
            // Trimming happens before both the blank check and the prefix test, so ' 123 ' gives
            // ZXS:F:1:123 and an all-space code throws IllegalArgumentException.
            val normalized = code.trim()
            require(normalized.isNotBlank()) { "fulfillmentCode is required" }
            return if (normalized.startsWith("ZXS:F:1:")) normalized else "ZXS:F:1:$normalized"
        }

        /**
         * Uses the device's default time zone, so the same epoch value yields different text on
         * devices set to different zones. LocalDateTime.toString omits the seconds when they and
         * the nanoseconds are zero.
         */
        fun epochMillisToLocalDateTime(epochMillis: Long): String =
            Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime()
                .toString()

        /**
         * Any text that Instant.parse rejects is returned unchanged instead of throwing, so
         * mapPickupPreview can still show the raw value.
         */
        fun isoUtcToLocalDateTime(iso: String): String = try {
            Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDateTime().toString()
        } catch (e: Exception) {
            iso
        }

        /**
         * Only deviceEventId, orderItemId, netWeightGram and weighedAtEpochMs enter the key, so
         * changing gross or tare weight alone keeps the same key. Results are sorted first, so
         * events b and a for order 9 always give 9|a:…|b:….
         */
        fun idempotencyKeyFor(
            orderId: String,
            results: List<WeighResult>,
        ): String {
            val canonical = buildString {
                append(orderId.trim())
                results.sortedBy { it.deviceEventId }.forEach { result ->
                    append('|')
                    append(result.deviceEventId)
                    append(':')
                    append(result.orderItemId)
                    append(':')
                    append(result.netWeightGram)
                    append(':')
                    append(result.weighedAtEpochMs)
                }
            }
            // The SHA-256 hex digest has 64 characters, and the first 32 of them (128 bits) follow
            // the POS-WEIGH- prefix.
            return "POS-WEIGH-${sha256(canonical).take(32)}"
        }

        /**
         * Joins the trimmed order id and quote id with '|' before hashing, then keeps 32 hex
         * characters like the other keys.
         */
        fun deliveryDispatchIdempotencyKeyFor(
            orderId: String,
            selectedQuoteId: String,
        ): String = "POS-DELIVERY-DISPATCH-${sha256("${orderId.trim()}|${selectedQuoteId.trim()}").take(32)}"

        fun refundIdempotencyKeyFor(
            orderId: String,
            reason: String,
            items: List<PosRefundItem>,
        ): String {
            // Sorting by orderItemId makes the key independent of item order. An empty list leaves
            // just the order id and reason joined by '|'.
            val canonical = buildString {
                append(orderId.trim())
                append('|')
                append(reason.trim())
                items.sortedBy { it.orderItemId }.forEach { item ->
                    append('|')
                    append(item.orderItemId)
                    append(':')
                    append(item.refundAmountCent)
                }
            }
            return "POS-REFUND-${sha256(canonical).take(32)}"
        }

        /**
         * Produces lowercase hex, two characters per byte, so the 32 digest bytes give 64
         * characters.
         */
        private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

        /**
         * Removes only surrounding whitespace and trailing slashes, so base/// becomes base. A
         * value that is blank after trimming throws IllegalArgumentException.
         */
        private fun normalizeBaseUrl(baseUrl: String): String {
            val normalized = baseUrl.trim().trimEnd('/')
            require(normalized.isNotBlank()) { "POS_API_BASE_URL is required when HTTP gateway is enabled" }
            return normalized
        }

        /**
         * Returns the trimmed id, and both constructors rely on it for the non-blank rule.
         */
        private fun validateDeviceId(deviceId: String): String {
            val normalized = deviceId.trim()
            require(normalized.isNotBlank()) { "POS_DEVICE_ID is required" }
            return normalized
        }

        /**
         * Trims the value, then requires one or more letters, digits, '.', '_', ':' or '-'. ' 45 '
         * gives 45, while 12/3, 12?x or an empty string throw IllegalArgumentException naming the
         * field.
         */
        private fun validatePathSegment(
            value: String,
            fieldName: String,
        ): String {
            val normalized = value.trim()
            require(normalized.matches(Regex("[A-Za-z0-9._:-]+"))) { "$fieldName is invalid" }
            return normalized
        }

        /**
         * Trims before encoding. URLEncoder uses form encoding, so a space becomes + and & becomes
         * %26, which keeps a value from splitting into extra parameters.
         */
        private fun encodeQuery(value: String): String = URLEncoder.encode(value.trim(), Charsets.UTF_8.name())

        /**
         * Matching is case-insensitive after trimming, so ' express ' gives FAST. Blank or
         * unlisted values become NORMAL.
         */
        private fun deliveryMethod(value: String): DeliveryMethod = when (value.trim().uppercase(Locale.ROOT)) {
            "EXPRESS", "IMMEDIATE", "FAST" -> DeliveryMethod.FAST
            "HLL", "HUOLALA" -> DeliveryMethod.HUOLALA
            else -> DeliveryMethod.NORMAL
        }

        /**
         * Only WEIGHT, in any case and with surrounding spaces, gives SaleMode.WEIGHT, and
         * everything else, blank included, is PIECE.
         */
        private fun saleMode(value: String): SaleMode = if (value.trim().uppercase(Locale.ROOT) == "WEIGHT") {
            SaleMode.WEIGHT
        } else {
            SaleMode.PIECE
        }

    }
}
