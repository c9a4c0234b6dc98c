// Store-side paths of the backend stand-in (see PosBackendStub.kt): the orders board and today's
// figures, completed-order search and reissue, cancel requests, hub receipt, cloud receipt
// reprint, pickup verification, after-sales and supplier arrival sheets.
package backend

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

fun Backend.storeRoutes(r: Router) = with(r) {
    on("GET", "/fulfillment/orders") { q, _ ->
        arr(orders.values.filter { it.warehouseId == q.user.warehouseId }.sortedByDescending { it.createdAt }.take(limit(q)).map { summary(it) })
    }
    on("GET", "/fulfillment/orders/completed") { q, _ -> completedOrders(q) }
    on("POST", "/fulfillment/orders/reprint-receipt") { q, _ -> reprint(q) }
    onOrder("POST", "hub/confirm") { _, o -> hubConfirm(o) }
    onOrder("POST", "cancel-request/approve") { _, o -> ok("已同意取消，整单退款 ¥${yuan(cancelOrder(requestedCancel(o)))} 原路退回") }
    onOrder("POST", "cancel-request/reject") { _, o -> ok("已拒绝取消申请，订单继续履约").also { requestedCancel(o).cancelRequest = null } }
    onOrder("POST", "store-cancel") { _, o -> ok("订单 ${o.orderNo} 已取消，整单退款 ¥${yuan(cancelOrder(o))} 原路退回") }
    onOrder("POST", "reissue") { q, o -> reissue(q, o) }
    on("GET", "/fulfillment/today-stats") { q, _ -> todayStats(q) }
    on("POST", "/fulfillment/pickup/preview") { q, _ -> pickupJson(pickupLookup(q)) }
    on("POST", "/fulfillment/pickup/verify") { q, _ -> pickupVerify(q) }
    on("GET", "/fulfillment/aftersales") { q, _ -> aftersaleList(q) }
    on("POST", "/fulfillment/aftersales/(\\d+)/(approve|reject|pickup-recall|pickup-cancel|verify)") { q, a -> aftersaleAction(q, a[0].toLong(), a[1]) }
    on("GET", "/fulfillment/arrivals") { q, _ ->
        obj("sheets" to arr(arrivals.filter { it.getString("warehouseId") == q.user.warehouseId }.sortedByDescending { it.getLong("deliveredAt") }.map { arrivalJson(it) }))
    }
    on("POST", "/fulfillment/arrivals/(\\d+)/confirm") { q, a -> arrivalConfirm(q, a[0].toLong()) }
}

fun requestedCancel(o: Order) = o.takeIf { it.cancelRequest != null } ?: fail(409, "订单 ${o.orderNo} 没有待处理的取消申请")

fun limit(q: Req) = q.query["limit"]?.toIntOrNull()?.takeIf { it in 1..200 } ?: fail(400, "limit 应为 1～200")

fun ok(message: String) = obj("success" to true, "message" to message)

fun Backend.aftersalePending(o: Order) = aftersales.firstOrNull { it.order === o && it.status in setOf("PENDING", "APPROVED") }?.let {
    obj("id" to it.id, "status" to it.status, "type" to it.type, "typeText" to TYPE_TEXT[it.type], "reason" to it.reason, "amountCent" to it.amountCent)
}

/** An order as the orders board and the completed-order search read it. */
fun Backend.summary(o: Order) = obj("id" to o.id, "orderNo" to o.orderNo, "displaySequenceNo" to o.seq, "orderStatus" to o.orderStatus,
    "weighStatus" to o.weighStatus, "fulfillmentStatus" to o.status, "customerIdentity" to if (o.member) "MEMBER" else "NORMAL",
    "customerIdentityLabel" to if (o.member) "会员" else null, "nickname" to o.nickname, "mobileMasked" to o.mobileMasked,
    "customerName" to o.customerName, "fulfillmentCode" to o.fulfillmentCode, "carrierOrderNo" to o.carrierOrderNo,
    "deliveryType" to o.deliveryType, "pickupCode" to o.pickupCode, "deliveryCancelled" to o.deliveryCancelled,
    "refundAmountCent" to o.refundCent, "deliveryFeeCent" to o.deliveryFeeCent, "packFeeCent" to o.packFeeCent,
    "cancelRequest" to o.cancelRequest?.let { obj("reason" to it) }, "aftersalePending" to aftersalePending(o), "hasWeighItems" to o.hasWeigh,
    "createdAt" to iso(o.createdAt), "goodsAmountCent" to o.goodsCent, "payableAmountCent" to o.paidCent, "paidAmountCent" to o.paidCent,
    "hubPending" to (o.supplierDeliveredAt != null && o.hubReceivedAt == null), "supplierDeliveryPending" to (o.supplier != null && o.supplierDeliveredAt == null),
    "supplierDelivery" to o.supplier?.let { obj("supplierName" to it.str("supplierName"), "note" to it.str("note"), "deliveredAt" to iso(o.supplierDeliveredAt)) },
    "deliveryAddress" to o.address, "deliveryHasCoords" to (o.lng != null && o.lat != null), "remark" to o.remark,
    "gxdRiderName" to o.rider?.name, "gxdRiderMobile" to o.rider?.mobile, "expressStatus" to o.express, "gxdDispatchedAt" to iso(o.dispatchedAt),
    "pickupVerified" to (o.verifiedAt != null), "productImages" to arr(o.items.map { obj("productName" to it.name) }),
    "productLines" to arr(o.items.map { "${it.name} ×${it.quantity}" }))

fun Backend.completedOrders(q: Req): JSONObject {
    fun date(name: String) = q.query[name]?.takeIf { it.isNotBlank() }?.let {
        runCatching { LocalDate.parse(it.trim().take(10)) }.getOrElse { fail(400, "$name 应为 yyyy-MM-dd") }
    }
    val from = date("dateFrom") ?: LocalDate.MIN
    val to = date("dateTo") ?: LocalDate.MAX
    val keyword = q.query["keyword"]?.trim().orEmpty()
    val found = orders.values.filter { o ->
        val texts = listOf(o.orderNo, o.nickname, o.mobile, o.customerName, o.pickupCode, o.address, o.carrierOrderNo) + o.items.map { it.name }
        o.warehouseId == q.user.warehouseId && o.status == "COMPLETED" && localDate(o.createdAt) in from..to && texts.any { it?.contains(keyword, true) == true }
    }
    return obj("items" to arr(found.sortedByDescending { it.createdAt }.take(limit(q)).map { o ->
        summary(o).put("itemCount", o.itemCount).put("firstName", o.items.first().name).put("createTime", iso(o.createdAt))
            .put("reissueActive", reissueOpen(o) != null).put("pickupStoreName", if (o.isPickup) store(o.warehouseId).getString("name") else null)
    }))
}

fun Backend.reissueOpen(o: Order) = orders.values.firstOrNull { it.reissueOf == o.orderNo && it.status !in setOf("COMPLETED", "CANCELLED") }

/** A free copy of a completed order, fulfilled again under its own fulfilment code. */
fun Backend.reissue(q: Req, o: Order): JSONObject {
    if (o.status != "COMPLETED") fail(409, "订单 ${o.orderNo} 尚未完成，不能补发")
    if (o.reissueOf != null) fail(409, "补发单不能再次补发")
    reissueOpen(o)?.let { fail(409, "订单 ${o.orderNo} 已有进行中的补发单 ${it.orderNo}") }
    val today = orders.values.filter { it.warehouseId == o.warehouseId && localDate(it.createdAt) == LocalDate.now() }
    var itemId = orders.values.flatMap { it.items }.maxOf { it.id }
    val seed = obj("id" to orders.keys.max() + 1, "orderNo" to "${o.orderNo}-B${orders.values.count { it.reissueOf == o.orderNo } + 1}",
        "warehouseId" to o.warehouseId, "fulfillmentCode" to "FC" + code("23456789ABCDEFGHJKLMNPQRSTUVWXYZ", 6),
        "seq" to (today.maxOfOrNull { it.seq } ?: 0) + 1, "deliveryType" to o.deliveryType, "pickupCode" to if (o.isPickup) code("0123456789", 6) else null,
        "nickname" to o.nickname, "mobile" to o.mobile, "member" to o.member, "customerName" to o.customerName, "address" to o.address,
        "lng" to o.lng, "lat" to o.lat, "free" to true, "reissueOf" to o.orderNo, "remark" to "补发" + (q.body.str("reason")?.let { "：$it" } ?: ""),
        "items" to arr(o.items.map { obj("id" to ++itemId, "skuId" to it.product.getLong("skuId"), "quantity" to it.quantity) }))
    val copy = addOrder(seed, now())
    return obj("orderNo" to copy.orderNo, "reissueOf" to o.orderNo, "message" to "已创建免费补发单 ${copy.orderNo}，履约码 ${copy.fulfillmentCode}")
}

fun Backend.todayStats(q: Req): JSONObject {
    val today = orders.values.filter { it.warehouseId == q.user.warehouseId && localDate(it.createdAt) == LocalDate.now() }
    return obj("todayOrderCount" to today.size, "todaySalesCent" to today.sumOf { it.paidCent },
        "todayMemberCent" to today.filter { it.member }.sumOf { it.paidCent },
        "todayRefundCent" to refunds.filter { it.warehouseId == q.user.warehouseId && localDate(it.at) == LocalDate.now() }.sumOf { it.amountCent })
}

fun Backend.hubConfirm(o: Order): JSONObject {
    val supplier = o.supplier ?: fail(409, "订单 ${o.orderNo} 不是供应商送货订单")
    if (o.supplierDeliveredAt == null) fail(409, "供应商尚未送达，不能确认收货")
    if (o.hubReceivedAt != null) fail(409, "订单 ${o.orderNo} 已确认收货")
    o.hubReceivedAt = now()
    o.advance()
    return obj("ok" to true, "message" to "已确认收到 ${supplier.str("supplierName")} 的送货，订单 ${o.orderNo} 可继续履约")
}

fun Backend.reprint(q: Req): JSONObject {
    val no = q.body.str("orderNo") ?: fail(400, "缺少订单号")
    val o = orders.values.firstOrNull { it.orderNo.equals(no, true) } ?: fail(404, "订单 $no 不存在")
    if (o.warehouseId != q.user.warehouseId) fail(403, "订单 ${o.orderNo} 不属于本门店")
    val printers = store(o.warehouseId).getJSONArray("printers").objects().map { p ->
        val name = p.getString("printerName")
        if (p.getBoolean("online")) obj("printerName" to name, "status" to "SUCCESS")
        else obj("printerName" to name, "status" to "OFFLINE", "message" to "云打印机「$name」离线，订单 ${o.orderNo} 的小票未能下发")
    }
    if (printers.isEmpty()) fail(409, "门店没有配置云打印机")
    return obj("ok" to printers.all { it.getString("status") == "SUCCESS" }, "printers" to arr(printers))
}

// ---- pickup ----

/** The order named by {"code": 6-digit pickup code} | {"orderId": id} | {"orderNo": number}, this store's first. */
fun Backend.pickupLookup(q: Req): Order {
    val code = q.body.str("code")
    val id = q.body.lng("orderId")
    val no = q.body.str("orderNo")
    if (code == null && id == null && no == null) fail(400, "请提供取货码、订单 id 或订单号")
    val found = orders.values.filter { (code != null && it.pickupCode == code) || it.id == id || it.orderNo.equals(no, true) }
    val o = found.firstOrNull { it.warehouseId == q.user.warehouseId } ?: found.firstOrNull() ?: fail(404, "没有找到 ${code ?: id ?: no} 对应的订单")
    if (o.warehouseId != q.user.warehouseId) fail(403, "订单 ${o.orderNo} 不在本门店自提")
    return o
}

fun pickupState(o: Order) = when {
    !o.isPickup -> "UNAVAILABLE"
    o.verifiedAt != null -> "COMPLETED"
    o.open && o.status == "READY_FOR_PICKUP" -> "READY"
    else -> "UNAVAILABLE"
}

fun Backend.pickupJson(o: Order): JSONObject {
    val s = store(o.warehouseId)
    val readyText = when {
        !o.isPickup -> "该订单为配送订单，不是自提订单"
        o.verifiedAt != null -> "已于 ${LocalDateTime.ofInstant(Instant.ofEpochMilli(o.verifiedAt!!), ZoneId.systemDefault()).toString().take(16).replace('T', ' ')} 取货"
        !o.open -> "订单已取消或已退款"
        o.status == "READY_FOR_PICKUP" -> "已备货，可随时取货"
        else -> "门店备货中，请稍候"
    }
    return obj("id" to o.id, "orderNo" to o.orderNo, "pickupState" to pickupState(o), "pickupCode" to o.pickupCode,
        "pickupStoreName" to s.getString("name"), "pickupStoreAddr" to s.getString("address"), "pickupReadyText" to readyText,
        "nickname" to o.nickname, "mobileMasked" to o.mobileMasked, "orderStatus" to o.orderStatus, "goodsAmountCent" to o.goodsCent,
        "payableAmountCent" to o.paidCent, "itemCount" to o.itemCount, "remark" to o.remark, "createdAt" to iso(o.createdAt),
        "items" to arr(o.items.map { obj("productName" to it.name, "skuName" to it.product.getString("sku"), "quantity" to it.quantity, "amountCent" to it.orderedCent) }))
}

fun Backend.pickupVerify(q: Req): JSONObject {
    val o = pickupLookup(q)
    val again = when (pickupState(o)) {
        "COMPLETED" -> true
        "READY" -> false
        else -> fail(409, "订单 ${o.orderNo} 当前不可核销：${pickupJson(o).getString("pickupReadyText")}")
    }
    if (!again) {
        o.verifiedAt = now()
        o.verifiedBy = q.user.displayName
        o.status = "COMPLETED"
        o.orderStatus = "COMPLETED"
    }
    return pickupJson(o).put("pickupVerifiedAt", o.verifiedAt).put("pickupVerifiedBy", o.verifiedBy).put("alreadyCompleted", again)
}

// ---- after-sales ----

val TYPE_TEXT = mapOf("REFUND" to "仅退款", "RETURN_REFUND" to "退货退款")
val TICKET_TEXT = mapOf("PENDING" to "待审核", "APPROVED" to "已同意", "WAREHOUSE_CONFIRMED" to "已验收", "REFUNDED" to "已退款", "REJECTED" to "已拒绝")

fun Backend.aftersaleList(q: Req): JSONObject {
    val mine = aftersales.filter { it.order.warehouseId == q.user.warehouseId }
    val status = q.query["status"]?.trim()?.uppercase()?.ifEmpty { null }
    val items = mine.filter { status == null || it.status == status }.sortedByDescending { it.createdAt }.take(limit(q)).map { t ->
        val o = t.order
        val pickupText = if (t.pickupDeliveredAt != null) "退货已送达门店" else if (t.pickupActive) "骑手上门取件中" else "未在取件"
        obj("id" to t.id, "orderNo" to o.orderNo, "nickname" to o.nickname, "type" to t.type, "typeText" to TYPE_TEXT[t.type], "reason" to t.reason,
            "description" to t.description, "amountCent" to t.amountCent, "refundAmountCent" to t.refundAmountCent, "status" to t.status,
            "statusText" to TICKET_TEXT[t.status], "createdAt" to iso(t.createdAt), "productName" to t.item.name, "qty" to t.qty,
            "rejectReason" to t.rejectReason, "refundItemsText" to "${t.item.name} ×${t.qty}", "productLines" to arr(listOf(t.item.name)), "productImages" to arr(listOf(obj("productName" to t.item.name))), "evidenceImages" to t.evidence,
            "pickup" to if (t.type == "RETURN_REFUND" && t.status != "PENDING") obj("active" to t.pickupActive, "statusText" to pickupText, "deliveredAt" to iso(t.pickupDeliveredAt)) else null,
            "orderPaidCent" to o.paidCent, "orderPayableCent" to o.paidCent, "orderRefundCent" to o.refundCent)
    }
    val stats = listOf("pending", "approved", "warehouseConfirmed", "refunded", "rejected").associateWith { key ->
        mine.count { it.status == key.replace(Regex("([A-Z])"), "_$1").uppercase() }
    }
    return obj("items" to arr(items), "stats" to JSONObject(stats))
}

fun Backend.refundTicket(t: Ticket): String {
    if (t.amountCent > t.item.refundableCent) fail(409, "「${t.item.name}」可退金额只剩 ¥${yuan(t.item.refundableCent)}，不足售后金额 ¥${yuan(t.amountCent)}")
    refund(t.order, listOf(t.item to t.amountCent), 0)
    t.refundAmountCent = t.amountCent
    t.status = "REFUNDED"
    return "退款 ¥${yuan(t.amountCent)} 原路退回"
}

fun Backend.aftersaleAction(q: Req, id: Long, action: String): JSONObject {
    val t = aftersales.firstOrNull { it.id == id && it.order.warehouseId == q.user.warehouseId } ?: fail(404, "售后工单 $id 不存在")
    val returning = t.type == "RETURN_REFUND" && t.status == "APPROVED"
    when (action) {
        "approve", "reject" -> if (t.status != "PENDING") fail(409, "售后工单 $id 当前为「${TICKET_TEXT[t.status]}」，不能审核")
        "verify" -> if (!returning || t.pickupDeliveredAt == null) fail(409, "售后工单 $id 没有已送达门店的退货，不能验收")
        else -> if (!returning || t.pickupDeliveredAt != null) fail(409, "售后工单 $id 没有可操作的退货取件")
    }
    return ok(when (action) {
        "reject" -> "已拒绝售后工单 $id".also { t.status = "REJECTED"; t.rejectReason = "门店审核不通过" }
        "approve" -> if (t.type != "RETURN_REFUND") "已同意售后，" + refundTicket(t)
            else "已同意退货，已呼叫骑手上门取件".also { t.status = "APPROVED"; t.pickupActive = true }
        "pickup-recall" -> if (t.pickupActive) fail(409, "取件骑手已在途，无需重新呼叫")
            else "已重新呼叫骑手上门取件".also { t.pickupActive = true }
        "pickup-cancel" -> if (!t.pickupActive) fail(409, "没有进行中的取件")
            else "已取消取件骑手".also { t.pickupActive = false }
        else -> if (q.body.optBoolean("pass")) "验收通过，" + refundTicket(t).also { t.pickupActive = false }
            else (q.body.str("reason") ?: "退货验收未通过").let { t.status = "REJECTED"; t.rejectReason = it; t.pickupActive = false; "已驳回退货：$it" }
    })
}

// ---- supplier arrival sheets ----

fun arrivalJson(a: JSONObject): JSONObject {
    val lines = a.getJSONArray("lines").objects()
    val received = a.lng("receivedAt") != null
    return obj("id" to a.getLong("id"), "batchNo" to a.getString("batchNo"), "roundText" to a.getString("roundText"),
        "supplierName" to a.getString("supplierName"), "statusText" to if (received) "已确认到货" else "待确认到货", "orderCount" to a.getInt("orderCount"),
        "goodsCount" to lines.sumOf { it.getInt("quantity") }, "supplyTotal" to Math.round(lines.sumOf { it.getInt("quantity") * it.getDouble("supplyPrice") } * 100) / 100.0,
        "lines" to arr(lines), "arrival" to obj("deliveredAt" to iso(a.lng("deliveredAt"))))
}

fun Backend.arrivalConfirm(q: Req, id: Long): JSONObject {
    val a = arrivals.firstOrNull { it.getLong("id") == id && it.getString("warehouseId") == q.user.warehouseId } ?: fail(404, "到货单 $id 不存在")
    if (a.lng("receivedAt") != null) fail(409, "到货单 ${a.getString("batchNo")} 已确认到货")
    a.put("receivedAt", now()).put("note", q.body.optString("note"))
    return obj("ok" to true, "orderCount" to a.getInt("orderCount"), "receivedAt" to iso(a.lng("receivedAt")))
}
