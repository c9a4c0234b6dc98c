/*
 * Checks BackendFulfillmentGateway over a lambda transport that records the path, body and
 * idempotency key of each request and answers with whatever `reply` holds at that moment. Each
 * test sets `reply`, calls a gateway method and compares either the mapped domain objects or the
 * recorded request. `missing` checks that an answer lacking a required field throws JSONException
 * instead of being mapped. The device ID is given with surrounding spaces so the trimmed value in
 * request bodies can be checked.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeliveryMethod
import com.quavadex.pos.domain.FulfillmentOrderSummary
import com.quavadex.pos.domain.FulfillmentProductPreview
import com.quavadex.pos.domain.PickupOrderItem
import com.quavadex.pos.domain.PosOrder
import com.quavadex.pos.domain.PosOrderItem
import com.quavadex.pos.domain.PosRefundItem
import com.quavadex.pos.domain.SaleMode
import com.quavadex.pos.domain.TareSource
import com.quavadex.pos.domain.WeighResult
import com.quavadex.pos.domain.WeighSettlement
import com.quavadex.pos.domain.WeighSettlementItem
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's gateway over a transport that records each request and answers with backend JSON. */
@RunWith(RobolectricTestRunner::class)
class BackendFulfillmentGatewayTest {
    /**
     * One recorded request; `key` is the idempotency key the gateway sent.
     */
    private class Call(val path: String, val body: String?, val key: String?)
    private val calls = mutableListOf<Call>()
    /**
     * Read at each call, so changing it between calls changes the next answer.
     */
    private var reply = "{}"
    /**
     * The transport's first argument is not recorded.
     */
    private val gateway = BackendFulfillmentGateway(" POS-1 ") { _, path, body, key -> calls += Call(path, body, key); reply }

    /**
     * Sets the reply before the call so that the exception comes from reading the answer.
     */
    private fun missing(json: String, block: () -> Unit) {
        reply = json
        assertThrows(JSONException::class.java) { block() }
    }

    @Test
    fun idempotencyKeysFollowContentNotOrderOrSpaces() {
        val a = WeighResult("7", "e1", "DEVICE", 715, 15, 700, TareSource.SCALE, true, 1_000L)
        val b = a.copy(orderItemId = "8", deviceEventId = "e2", netWeightGram = 350)
        reply = """{"data":{}}"""
        // Keys 0 to 3: the pair, the same pair reversed, one net weight changed, one
        // `weighedAtEpochMs` changed.
        listOf(listOf(a, b), listOf(b, a), listOf(a, b.copy(netWeightGram = 351)), listOf(a, b.copy(weighedAtEpochMs = 2_000L)))
            .forEach { gateway.submitWeighResults("42", it) }
        // Keys 4 to 7: this refund, the same refund with spaces and items reordered, one amount
        // changed, the reason changed.
        gateway.refundOrder("42", "缺货", listOf(PosRefundItem(7, 100), PosRefundItem(8, 50)))
        gateway.refundOrder(" 42 ", " 缺货 ", listOf(PosRefundItem(8, 50), PosRefundItem(7, 100)))
        gateway.refundOrder("42", "缺货", listOf(PosRefundItem(7, 100), PosRefundItem(8, 51)))
        gateway.refundOrder("42", "破损", listOf(PosRefundItem(7, 100), PosRefundItem(8, 50)))
        reply = """{"data":{"orderId":42,"selectedQuote":{"quoteId":"Q1","carrier":"顺丰","feeCent":800},"supplierOrderId":"S1","feeAdjustment":{"finalFeeCent":800}}}"""
        // Keys 8 to 10: the quote padded with spaces, the same quote unpadded, another quote.
        gateway.dispatchDelivery(" 42 ", " Q1 ")
        gateway.dispatchDelivery("42", "Q1")
        gateway.dispatchDelivery("42", "Q2")
        // `!!` makes the test fail if any request went without a key.
        val k = calls.map { it.key!! }
        // The companion function gives the same key from the untrimmed order ID, so a key can be
        // computed without sending.
        assertEquals(BackendFulfillmentGateway.idempotencyKeyFor(" 42 ", listOf(a, b)), k[0])
        // Trimming and item order leave the key unchanged.
        for ((same, other) in listOf(0 to 1, 4 to 5, 8 to 9)) assertEquals(k[same], k[other])
        // Content changes the key; pair 0 and 3 shows that the weighing time is part of that
        // content.
        for ((one, other) in listOf(0 to 2, 0 to 3, 4 to 6, 4 to 7, 8 to 10)) assertNotEquals(k[one], k[other])
        // The padded order ID " 42 " is trimmed before it goes into the path.
        assertEquals("/fulfillment/orders/42/delivery/dispatch", calls[8].path)
        val sentItem = JSONObject(calls[0].body!!).also { assertEquals("POS-1", it.getString("deviceId")) }.getJSONArray("itemResults").getJSONObject(0)
        // `get` returns an Integer here, so the text ID "7" was sent as a JSON number.
        assertEquals(7, sentItem.get("orderItemId")) // a number, not text
        assertTrue(!sentItem.has("aiResult"))
    }

    @Test
    fun weighAnswerMapsToTheSettlement() {
        val result = WeighResult("7", "e1", "DEVICE", 715, 15, 700, TareSource.SCALE, true, 1_000L)
        reply = """{"data":{"acceptedEventIds":["e1"],"duplicateEventIds":["e2"],"order":{"diffType":"REFUND","diffAmountCent":-120,
            "actualPayableAmountCent":3380,"items":[{"id":7,"actualWeightGram":700,"actualAmountCent":1400},{"id":8,"actualWeightGram":null,"actualAmountCent":null}]},
            "adjustment":{"diffType":"REFUND","amountCent":120,"status":"PENDING_CONFIRMATION"}}}"""
        // The message is built from `adjustment` (REFUND 120), while the settlement's diff, -120,
        // comes from `order`; items whose weight and amount are null keep null.
        assertEquals(
            SubmittedWeighResponse(listOf("e1"), listOf("e2"), "Backend recalculated weighing diff: REFUND 120 (PENDING_CONFIRMATION)",
                WeighSettlement("REFUND", -120, "PENDING_CONFIRMATION", 3380, listOf(WeighSettlementItem("7", 700, 1400), WeighSettlementItem("8", null, null)))),
            gateway.submitWeighResults("42", listOf(result)),
        )
        reply = """{"data":{"acceptedEventIds":["e1"],"order":{"items":[]}}}"""
        // With no adjustment, no diff fields and no duplicateEventIds, the defaults are NONE, 0,
        // SUCCEEDED, a null payable and an empty duplicate list.
        assertEquals(
            SubmittedWeighResponse(listOf("e1"), emptyList(), "Backend accepted weighing result; no adjustment is required",
                WeighSettlement("NONE", 0, "SUCCEEDED", null, emptyList())),
            gateway.submitWeighResults("42", listOf(result)),
        )
        // An answer without the "data" wrapper is refused.
        missing("""{"acceptedEventIds":["e1"]}""") { gateway.submitWeighResults("42", listOf(result)) }
        // An item without "id" is refused.
        missing("""{"data":{"order":{"items":[{"actualWeightGram":700}]}}}""") { gateway.submitWeighResults("42", listOf(result)) }
    }

    @Test
    fun scannedOrderAndOrderSummaryMapping() {
        reply = """{"data":{"fulfillmentCode":"FC7K2M9Q","detail":{"order":{"id":10000001,"orderNo":"ZX0601A0001","storeId":"","deliveryType":"express"},
            "items":[{"orderItemId":1,"productId":11,"skuId":111,"productName":"西红柿","skuName":"散装","saleMode":" weight ","quantity":1,"unitPriceCent":800,"estimateWeightGram":500,"presetTareGram":null},
            {"orderItemId":2,"productId":12,"skuId":121,"productName":"牛奶","skuName":"1L","saleMode":"PIECE","barcode":"6901"}]}}}"""
        // The blank storeId becomes the warehouse ID passed in, "wh-1"; "express" maps to
        // DeliveryMethod.FAST and is also kept as given; " weight " is trimmed and matched as
        // WEIGHT; the piece item, which has no quantity, comes back with quantity 1.
        assertEquals(
            PosOrder("10000001", "ZX0601A0001", "FC7K2M9Q", "wh-1", DeliveryMethod.FAST, listOf(
                PosOrderItem("1", "11", "111", "西红柿", "散装", SaleMode.WEIGHT, 1, 500, null, 0, 800),
                PosOrderItem("2", "12", "121", "牛奶", "1L", SaleMode.PIECE, 1, null, "6901")), "express"),
            gateway.fetchOnlineOrder(" FC7K2M9Q ", "wh-1"),
        )
        // The trimmed code is sent as a QR payload behind the "ZXS:F:1:" prefix.
        assertEquals("ZXS:F:1:FC7K2M9Q", JSONObject(calls.last().body!!).getString("qrPayload"))
        // productName is required on every item, here the second.
        missing(reply.replace("\"productName\":\"牛奶\",", "")) { gateway.fetchOnlineOrder("FC7K2M9Q", "wh-1") }

        val row = """{"id":3,"orderNo":"ZX3","displaySequenceNo":3,"orderStatus":"paid","weighStatus":"pending","fulfillmentStatus":"scanned",
            "customerIdentity":"member","nickname":"","mobile":"138****0001","fulfillmentCode":"FC1","carrierOrderNo":null,
            "cancelRequest":{"reason":"买多了"},"productImages":[{"productName":"西红柿"}]}"""
        reply = """{"data":[$row]}"""
        // Statuses come back upper-cased, displaySequenceNo 3 becomes the label "外卖 3 号",
        // cancelRequest's reason is lifted into `cancelRequestReason`, and an image entry with no
        // URL gives a null URL.
        assertEquals(
            listOf(FulfillmentOrderSummary("3", "ZX3", "外卖 3 号", "PAID", "PENDING", "普通用户", true, null, "138****0001", "FC1", "SCANNED", null,
                listOf(FulfillmentProductPreview("西红柿", null)), cancelRequestReason = "买多了")),
            gateway.fetchRecentOrders(20),
        )
        // The limit goes into the query string.
        assertEquals("/fulfillment/orders?limit=20", calls.last().path)
        // fulfillmentCode is required on each row.
        missing("""{"data":[${row.replace("\"fulfillmentCode\":\"FC1\",", "")}]}""") { gateway.fetchRecentOrders() }
        val before = calls.size
        // A limit of 201 is refused before any request: the call count stays the same.
        assertThrows(IllegalArgumentException::class.java) { gateway.fetchRecentOrders(201) }
        assertEquals(before, calls.size)
    }

    @Test
    fun pickupLookupAndItsAnswers() {
        reply = """{"data":{"id":10000010,"orderNo":"ZX0601A0010","pickupState":"ready","pickupCode":"381526","mobile":"138****0010","orderStatus":"PAID",
            "payableAmountCent":3200,"items":[{"productName":"西红柿","skuName":"散装","quantity":2.0,"amountCent":1200},{"name":"鸡蛋","quantity":"","amount":2000}],
            "pickupVerifiedBy":"店员","storeProfitCent":128,"alreadyCompleted":true,"lottery":{"won":true,"activityTitle":"夏日抽奖"}}}"""
        // The "ZXS:F:1:" prefix is stripped case-insensitively and more than once, with spaces
        // trimmed; six digits are sent as `code`, eight digits as a numeric `orderId`, seven
        // digits and non-digit text as `orderNo`.
        val lookups = listOf(" zxs:f:1:ZXS:F:1: 381526" to """{"code":"381526"}""", "10000010" to """{"orderId":10000010}""",
            "1000001" to """{"orderNo":"1000001"}""", "ZXS:F:1:ZX0601A0010" to """{"orderNo":"ZX0601A0010"}""")
        for ((typed, body) in lookups) {
            gateway.previewPickupOrder(typed)
            assertEquals(body, calls.last().body)
        }
        // Nothing is left after the prefix, so the lookup is refused.
        assertThrows(IllegalArgumentException::class.java) { gateway.verifyPickupOrder(" ZXS:F:1: ") }
        val verified = gateway.verifyPickupOrder("381526")
        assertEquals("/fulfillment/pickup/verify", calls.last().path)
        val preview = verified.preview
        // pickupState is upper-cased, orderStatus PAID is shown as "已支付", and itemCount is 2 for
        // the two item entries.
        assertEquals(listOf("10000010", "READY", "138****0010", "已支付", "2"),
            listOf(preview.orderId, preview.pickupState, preview.mobileMasked, preview.payStatusText, "${preview.itemCount}"))
        // Quantity 2.0 becomes "2"; the second item is read from name and amount, its blank
        // quantity becomes "1" and its missing skuName null.
        assertEquals(listOf(PickupOrderItem("西红柿", "散装", "2", 1200), PickupOrderItem("鸡蛋", null, "1", 2000)), preview.items)
        // storeProfitCent 128 is rendered as ¥1.28.
        assertEquals(listOf("店员", "门店档 ¥1.28 已入店钱包", "true", "true", "夏日抽奖"),
            listOf(verified.verifiedBy, verified.storeProfitText, "${verified.alreadyCompleted}", "${verified.lotteryWon}", verified.lotteryTitle))
        // orderNo is required in a pickup answer.
        missing(reply.replace("\"orderNo\":\"ZX0601A0010\",", "")) { gateway.previewPickupOrder("381526") }
    }
}
