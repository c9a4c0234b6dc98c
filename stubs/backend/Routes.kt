// Backend stand-in paths (see PosBackendStub.kt): sign-in, device binding and reporters, scanning,
// weighing, refunds and delivery. The store's lists are in StoreRoutes.kt.
package backend

import org.json.JSONObject

/** The path table: [on] a path pattern (Bearer unless told), [onOrder] a path under one order of the cashier's store. */
class Router(private val backend: Backend) {
    val routes = mutableListOf<Route>()
    fun on(method: String, path: String, auth: Auth = Auth.BEARER, h: (Req, List<String>) -> Any) {
        routes += Route(method, Regex(path), auth, h)
    }
    fun onOrder(method: String, tail: String, h: (Req, Order) -> Any) = on(method, "/fulfillment/orders/([^/]+)/$tail") { q, a -> h(q, backend.order(q, a[0])) }
}

fun Backend.routes(): List<Route> = Router(this).apply {
    on("POST", "/auth/password-login", Auth.NONE) { q, _ -> login(q) }
    on("POST", "/auth/pos-refresh", Auth.NONE) { q, _ -> refreshLogin(q) }
    on("POST", "/devices/bind", Auth.NONE) { q, _ -> bind(q) }
    on("POST", "/devices/runtime-report", Auth.DEVICE) { q, _ -> runtimeReport(q) }
    on("POST", "/devices/print-tasks", Auth.DEVICE) { q, _ -> queuePrint(q) }
    on("POST", "/devices/print-tasks/(\\d+)/result", Auth.DEVICE) { q, a -> recordPrint(q, a[0].toLong()) }
    on("GET", "/devices/print-tasks/pending", Auth.DEVICE) { q, _ ->
        arr(tasks.values.filter { it.deviceId == q.dev.id && it.job.optString("status") != "PRINTED" }.map { obj("taskId" to it.id, "job" to it.job) })
    }
    on("GET", "/devices/ai-mappings") { _, _ -> aiMappings() }
    on("POST", "/fulfillments/scan") { q, _ -> scan(q) }
    on("POST", "/orders/([^/]+)/weigh-results") { q, a -> weigh(q, order(q, a[0])) }
    onOrder("POST", "weigh-confirm") { _, o -> weighConfirm(o) }
    onOrder("GET", "refund-preview") { _, o -> refundPreview(o) }
    onOrder("POST", "refund") { q, o -> refundOrder(q, o) }
    onOrder("POST", "delivery/quotes") { _, o -> quoteJson(o) }
    onOrder("POST", "delivery/dispatch") { q, o -> dispatch(q, o) }
    onOrder("POST", "delivery/cancel") { q, o -> cancelDelivery(q, o) }
    onOrder("GET", "rider-location") { _, o -> riderLocation(o) }
    onOrder("GET", "courier-detail") { _, o -> courierDetail(o) }
    on("POST", "/fulfillment/orders/dispatch-batch") { q, _ -> dispatchBatch(q) }
    on("GET", "/fulfillment/dispatch-map-canvas") { q, _ -> mapCanvas(q) }
    on("GET", "/fulfillment/dispatch-map.png", Auth.NONE) { _, _ -> MAP_PNG }
    storeRoutes(this)
}.routes

const val MAP_W = 800
const val MAP_H = 600
val MAP_PNG: ByteArray by lazy { plainPng(MAP_W, MAP_H, 0xE8EEF2) }

// ---- accounts and devices ----

fun Backend.newSession(account: JSONObject): JSONObject {
    val access = token("at_")
    val s = Session(account.getString("username"), account.getString("displayName"), account.getString("warehouseId"), token("rt_"))
    sessions[access] = s
    return obj("accessToken" to access, "refreshToken" to s.refreshToken, "username" to s.username)
}

fun Backend.login(q: Req): JSONObject {
    val username = q.body.getString("username").trim()
    val account = accounts.firstOrNull { it.getString("username") == username && it.getString("password") == q.body.getString("password") }
        ?: fail(401, "账号或密码错误")
    if (account.optBoolean("disabled")) fail(403, "账号 $username 已停用，请联系店长")
    val data = newSession(account)
    val wh = account.getString("warehouseId")
    // A bound device of this store named at sign-in gets its binding back.
    val device = devices.firstOrNull { it.deviceCode == q.body.str("deviceCode") && it.warehouseId == wh } ?: return data
    return data.put("device", obj("credential" to device.credential, "deviceCode" to device.deviceCode, "serialNumber" to device.serialNumber,
        "warehouseId" to wh, "warehouseName" to store(wh).getString("name")))
}

fun Backend.refreshLogin(q: Req): JSONObject {
    val refresh = q.body.getString("refreshToken").trim()
    val entry = sessions.entries.firstOrNull { it.value.refreshToken == refresh } ?: fail(401, "登录已过期，请重新登录")
    sessions.remove(entry.key)
    return newSession(accounts.first { it.getString("username") == entry.value.username })
}

/** Binds (or binds again) a device: every binding issues a new credential and the old one stops working. */
fun Backend.register(deviceCode: String?, serial: String?, warehouseId: String, profileCode: String): Device {
    val found = devices.firstOrNull { it.deviceCode == deviceCode } ?: devices.firstOrNull { serial != null && it.serialNumber == serial }
    if (found != null && found.warehouseId != warehouseId) fail(409, "设备 ${found.deviceCode} 已绑定在其他门店")
    val device = found ?: newId().let { Device(it, deviceCode ?: "POS-$it", "", warehouseId, profileCode) }.also { devices += it }
    serial?.let { device.serialNumber = it }
    device.credential = token("dev_")
    return device
}

fun Backend.bind(q: Req): JSONObject {
    val deviceCode = q.body.str("deviceCode")
    val serial = q.body.str("serialNumber")
    val code = q.body.str("bindingCode")?.uppercase()
    val known = knownDevices.firstOrNull { it.getString("serialNumber").equals(serial, true) }
    val device = if (code != null) {
        if (!code.matches(Regex("[0-9A-F]{12}"))) fail(400, "绑定码应为 12 位数字或大写字母")
        val entry = bindingCodes.firstOrNull { it.getString("code") == code } ?: fail(404, "绑定码 $code 不存在，请核对后台生成的绑定码")
        if (code in usedCodes) fail(409, "绑定码 $code 已使用过，请在后台重新生成")
        register(deviceCode ?: known?.getString("deviceCode"), serial, entry.getString("warehouseId"), entry.getString("profileCode"))
            .also { usedCodes += code }
    } else {
        if (serial == null) fail(400, "设备编号 / 机身序列号 / 绑定码至少填一项；只有设备编号时需要绑定码")
        if (known == null) fail(403, "本机序列号 $serial 未在后台登记，请输入后台生成的一次性绑定码")
        if (deviceCode != null && deviceCode != known.getString("deviceCode")) fail(409, "设备编号 $deviceCode 与登记的序列号不符")
        register(known.getString("deviceCode"), serial, known.getString("warehouseId"), known.getString("profileCode"))
    }
    return obj("credential" to device.credential, "deviceId" to device.id, "deviceCode" to device.deviceCode,
        "profileCode" to device.profileCode, "warehouseId" to device.warehouseId)
}

fun Backend.runtimeReport(q: Req): JSONObject {
    val checks = q.body.getJSONArray("checks").objects()
    checks.forEach { if (it.getString("capability").isBlank() || it.getString("status") !in setOf("PASS", "WARNING", "FAIL")) fail(400, "自检项状态应为 PASS/WARNING/FAIL") }
    q.dev.lastReport = q.body.put("receivedAt", now())
    return obj("received" to checks.size)
}

fun checkJob(job: JSONObject): JSONObject {
    job.getString("orderId")
    if (job.getString("type") !in setOf("LABEL", "RECEIPT") || job.getString("status") !in setOf("QUEUED", "PRINTED", "FAILED", "REAL_SDK_NOT_CONNECTED")) {
        fail(400, "打印任务的 type 或 status 不正确")
    }
    return job
}

fun Backend.queuePrint(q: Req): JSONObject {
    val task = PrintTask(newId(), q.dev.id, checkJob(q.body))
    tasks[task.id] = task
    return obj("taskId" to task.id)
}

fun Backend.recordPrint(q: Req, taskId: Long): JSONObject {
    val task = tasks[taskId]?.takeIf { it.deviceId == q.dev.id } ?: fail(404, "打印任务 $taskId 不存在")
    if (task.job.getString("status") == "PRINTED") fail(409, "打印任务 $taskId 已打印完成")
    task.job = checkJob(q.body)
    return obj("taskId" to task.id, "status" to task.job.getString("status"))
}

fun Backend.aiMappings(): JSONObject {
    val items = aiMappings.map { m ->
        val p = products.getValue(m.getLong("skuId"))
        obj("classId" to m.getInt("classId"), "productId" to p.getLong("productId"), "skuId" to p.getLong("skuId"),
            "displayName" to m.getString("displayName"), "minConfidencePercent" to m.getInt("minConfidencePercent"))
    }
    // No key is made for the licensed AI: the activation code handed out is empty.
    return obj("items" to arr(items), "aiActivationCode" to "")
}

// ---- scanning and weighing ----

fun Backend.scan(q: Req): JSONObject {
    var code = q.body.getString("qrPayload").trim()
    while (code.startsWith("ZXS:F:1:", true)) code = code.substring(8).trim()
    val o = orders.values.firstOrNull { it.fulfillmentCode.equals(code, true) } ?: fail(404, "未找到履约码 $code 对应的订单")
    if (!o.open) fail(409, "订单 ${o.orderNo} 已完成、取消或全额退款，无需履约")
    if (o.warehouseId == q.user.warehouseId && o.status == "PENDING") o.status = "SCANNED"
    val items = o.items.map { i ->
        val p = i.product
        obj("orderItemId" to i.id, "productId" to p.getLong("productId"), "skuId" to p.getLong("skuId"), "productName" to i.name,
            "skuName" to p.getString("sku"), "saleMode" to p.getString("saleMode"), "quantity" to i.quantity, "unitPriceCent" to i.unitPriceCent,
            "estimateWeightGram" to i.estimateWeightGram, "barcode" to p.str("barcode"), "presetTareGram" to p.lng("presetTareGram"))
    }
    val order = obj("id" to o.id, "orderNo" to o.orderNo, "storeId" to o.warehouseId, "deliveryType" to o.deliveryType, "pickupCode" to o.pickupCode)
    return obj("fulfillmentCode" to o.fulfillmentCode, "detail" to obj("order" to order, "items" to arr(items)))
}

val WEIGH_FIELDS = listOf("orderItemId", "sourceType", "grossWeightGram", "tareWeightGram", "netWeightGram", "stable", "weighedAt", "recognizedProductId", "aiConfidence", "aiResult")

fun Backend.weigh(q: Req, o: Order): JSONObject {
    if (!o.open || o.status == "DISPATCHED") fail(409, "订单 ${o.orderNo} 当前状态不能提交称重")
    val content = HashMap<String, String>()
    val parsed = q.body.getJSONArray("itemResults").objects().ifEmpty { fail(400, "itemResults 不能为空") }.map { r ->
        val eid = r.getString("deviceEventId")
        val item = o.items.firstOrNull { it.id == r.getLong("orderItemId") && it.weight } ?: fail(422, "订单里没有称重商品 ${r.get("orderItemId")}")
        val text = "${o.id}|" + WEIGH_FIELDS.joinToString("|") { r.opt(it)?.toString().orEmpty() }
        if ((weighEvents[eid] ?: content[eid] ?: text) != text) fail(409, "称重事件 $eid 已以不同内容提交过（deviceEventId 冲突）")
        content[eid] = text
        Triple(eid, item, r)
    }
    val accepted = mutableListOf<String>()
    val duplicate = mutableListOf<String>()
    for ((eid, item, r) in parsed) {
        val net = r.getLong("netWeightGram")
        when {
            weighEvents.containsKey(eid) -> duplicate += eid
            // An impossible weight (none, more than ordered, more than the gross) is not accepted.
            net <= 0 || net > item.estimateWeightGram!! || (r.lng("grossWeightGram") ?: net) < net -> Unit
            else -> {
                weighEvents[eid] = content.getValue(eid)
                item.actualWeightGram = net
                accepted += eid
            }
        }
    }
    if (o.items.all { it.settled }) {
        if (o.openDiffCent > 0 && o.weighAdjust != "CONFIRMED") o.weighAdjust = "PENDING_CONFIRMATION"
        if (o.openDiffCent == 0L && o.weighAdjust == "PENDING_CONFIRMATION") o.weighAdjust = null
        if (o.weighAdjust == "PENDING_CONFIRMATION" && o.status.startsWith("READY")) o.status = "WEIGHING"
    } else if (o.status == "PENDING" || o.status == "SCANNED") {
        o.status = "WEIGHING"
    }
    o.advance()
    val diffType = if (o.diffCent < 0) "REFUND" else "NONE"
    val settled = o.items.all { it.settled }
    // Each item's actual weight and amount against what was ordered; diffAmountCent = actual - ordered.
    val order = obj("diffType" to diffType, "diffAmountCent" to o.diffCent,
        "actualPayableAmountCent" to if (settled) o.items.sumOf { it.actualCent } + o.feesCent else null,
        "items" to arr(o.items.map { obj("id" to it.id, "actualWeightGram" to it.actualWeightGram, "actualAmountCent" to if (it.settled) it.actualCent else null) }))
    return obj("acceptedEventIds" to arr(accepted), "duplicateEventIds" to arr(duplicate), "order" to order,
        "adjustment" to o.weighAdjust?.let { obj("diffType" to diffType, "amountCent" to o.openDiffCent, "status" to it) })
}

fun Backend.weighConfirm(o: Order): JSONObject {
    if (o.weighAdjust != "PENDING_CONFIRMATION") fail(409, "订单没有待确认的称重差价")
    val diff = o.openDiffCent
    o.weighAdjust = "CONFIRMED"
    o.advance()
    return obj("ok" to true, "message" to "已确认称重差价 ¥${yuan(diff)} 不退款，订单进入" + if (o.isPickup) "待取货" else "待发单")
}

// ---- refunds ----

fun Backend.refundPreview(o: Order): JSONObject = obj("orderId" to o.id, "orderNo" to o.orderNo, "paidAmountCent" to o.paidCent,
    "refundAmountCent" to o.refundCent, "inFlightCent" to 0, "refundableCent" to o.refundableCent, "inTransit" to o.activeDelivery,
    "goodsAllRefunded" to o.items.all { it.refundableCent == 0L },
    "weighDiffRefundCent" to if (o.weighAdjust == "PENDING_CONFIRMATION") o.openDiffCent else 0,
    "items" to arr(o.items.map { i ->
        obj("orderItemId" to i.id, "productName" to i.name, "skuName" to i.product.getString("sku"), "saleMode" to i.product.getString("saleMode"),
            "quantity" to i.quantity, "unitPriceCent" to i.unitPriceCent, "itemPaidCent" to i.paidCent, "itemRefundedCent" to i.refundedCent,
            "itemRefundableCent" to i.refundableCent, "itemDiffCent" to i.orderedCent - i.actualCent, "itemActualCent" to i.actualCent,
            "itemOrderedCent" to i.orderedCent, "actualWeightGram" to (i.actualWeightGram ?: 0), "orderedQty" to i.quantity)
    }))

fun Backend.refundOrder(q: Req, o: Order): JSONObject {
    if (o.refundableCent <= 0) fail(409, "订单 ${o.orderNo} 已无可退金额")
    val lines = q.body.optJSONArray("items")
    val refund = if (lines == null) {
        if (o.activeDelivery) fail(409, "订单正在配送中，请先取消配送再整单退款")
        if (o.status != "COMPLETED") o.status = "CANCELLED"
        o.cancelRequest = null
        refundAll(o)
    } else {
        val want = LinkedHashMap<Item, Long>()
        for (l in lines.objects().ifEmpty { fail(400, "退款商品不能为空") }) {
            val item = o.items.firstOrNull { it.id == l.getLong("orderItemId") } ?: fail(422, "订单里没有商品 ${l.get("orderItemId")}")
            val cent = l.getLong("refundAmountCent").takeIf { it > 0 } ?: fail(400, "退款金额必须大于 0")
            want[item] = (want[item] ?: 0) + cent
        }
        want.forEach { (item, cent) ->
            if (cent > item.refundableCent) fail(422, "「${item.name}」最多可退 ¥${yuan(item.refundableCent)}，本次申请 ¥${yuan(cent)}")
        }
        refund(o, want.toList(), 0)
    }
    val full = o.refundableCent == 0L
    return obj("ok" to true, "ticketId" to refund.id, "refundAmountCent" to refund.amountCent, "full" to full,
        "message" to "已退款 ¥${yuan(refund.amountCent)}，原路退回顾客" + if (full) "（订单已全额退款）" else "")
}

// ---- delivery ----

fun feeCent(carrier: JSONObject, km: Double): Long =
    carrier.getLong("baseFeeCent") + Math.ceil(maxOf(0.0, km - carrier.getDouble("baseKm"))).toLong() * carrier.getLong("perKmCent")

/** Why the order can't be sent out now (coordinates apart), or null. */
fun blocker(o: Order): String? = when {
    o.isPickup -> "是自提订单，无需配送"
    !o.open || o.status == "CANCELLED" -> "当前状态不能发配送"
    o.activeDelivery -> "已在配送中（${o.carrierOrderNo}）"
    o.cancelRequest != null -> "顾客已申请取消，请先处理取消申请"
    o.items.any { !it.settled } -> "含称重商品尚未称重提交"
    o.weighAdjust == "PENDING_CONFIRMATION" -> "称重差价待处理（退差价或确认不退）"
    o.supplier != null && o.hubReceivedAt == null -> "供应商货品尚未确认收货"
    else -> null
}?.let { "订单 ${o.orderNo} $it" }

fun Backend.carriers(o: Order) = store(o.warehouseId).getJSONArray("carriers").objects()

/** One quote per carrier of the store, priced from the order's distance to it; the id names carrier, order and this request. */
fun Backend.quotes(o: Order): List<JSONObject> {
    blocker(o)?.let { fail(409, it) }
    val km = distanceKm(o) ?: fail(422, "订单 ${o.orderNo} 的收货地址没有坐标，无法计价")
    val request = newId()
    return carriers(o).map { c ->
        val code = c.getString("code")
        obj("quoteId" to "$code-${o.id}-$request", "gateway" to store(o.warehouseId).getString("gateway"), "carrier" to code, "feeCent" to feeCent(c, km))
    }.sortedBy { it.getLong("feeCent") }.also { o.quotes = it }
}

fun Backend.quoteJson(o: Order): JSONObject {
    val s = store(o.warehouseId)
    val w = s.getJSONObject("wallet")
    return obj("systemDeliveryType" to o.deliveryType, "gateway" to s.getString("gateway"), "quotes" to arr(quotes(o)),
        "wallet" to obj("ready" to w.getBoolean("ready"), "balanceCent" to w.getLong("balanceCent"), "arrearsCent" to w.getLong("arrearsCent")))
}

/** Pays the fee from the store's errand wallet and hands the order to the carrier. */
fun Backend.startDelivery(o: Order, carrier: String, fee: Long, waybill: String) {
    val wallet = store(o.warehouseId).getJSONObject("wallet")
    val balance = wallet.getLong("balanceCent")
    if (!wallet.getBoolean("ready")) fail(409, "跑腿钱包未开通")
    if (balance < fee) fail(409, "跑腿钱包余额不足：余额 ¥${yuan(balance)}，运费 ¥${yuan(fee)}")
    wallet.put("balanceCent", balance - fee)
    o.carrier = carrier
    o.carrierOrderNo = waybill
    o.carrierFeeCent = fee
    o.express = "ALLOCATION"
    o.dispatchedAt = now()
    o.deliveryCancelled = false
    o.rider = null
    o.trace.clear()
    o.trace += Triple(now(), "ALLOCATION", "门店已发单（$carrier），等待骑手接单")
    o.status = "DISPATCHED"
}

fun Backend.dispatch(q: Req, o: Order): JSONObject {
    val id = q.body.getString("selectedQuoteId")
    blocker(o)?.let { fail(409, it) }
    val quote = o.quotes.firstOrNull { it.getString("quoteId") == id } ?: fail(409, "报价已失效，请重新报价")
    val carrier = quote.getString("carrier")
    startDelivery(o, carrier, quote.getLong("feeCent"), carrier + newId())
    return obj("orderId" to o.id, "selectedQuote" to quote, "supplierOrderId" to o.carrierOrderNo, "feeAdjustment" to obj("finalFeeCent" to o.carrierFeeCent))
}

fun Backend.cancelDelivery(q: Req, o: Order): JSONObject {
    if (!o.activeDelivery) fail(409, "订单没有进行中的配送")
    // Once a rider has taken the order, the carrier keeps its cancel fee.
    val fee = carriers(o).firstOrNull { it.getString("code") == o.carrier }?.optLong("cancelFeeCent") ?: 0L
    val deduct = if (o.express == "ALLOCATION") 0L else minOf(o.carrierFeeCent, fee)
    val wallet = store(o.warehouseId).getJSONObject("wallet")
    wallet.put("balanceCent", wallet.getLong("balanceCent") + o.carrierFeeCent - deduct)
    o.deliveryCancelled = true
    o.express = "CANCEL"
    o.rider = null
    o.trace += Triple(now(), "CANCEL", "门店取消配送" + (q.body.str("reason")?.let { "：$it" } ?: ""))
    o.status = "READY_TO_DISPATCH"
    return obj("result" to "CANCELLED", "orderCode" to o.carrierOrderNo, "deductFee" to deduct / 100.0)
}

fun riderLocation(o: Order): JSONObject {
    val rider = o.rider
    val data = obj("expressStatus" to o.express.ifEmpty { null }, "expressStatusText" to EXPRESS_TEXT[o.express], "available" to false)
    return when {
        o.carrierOrderNo == null -> data.put("message", "订单 ${o.orderNo} 尚未发起配送")
        !o.activeDelivery -> data.put("message", "配送${EXPRESS_TEXT[o.express]}，没有实时位置")
        rider == null -> data.put("message", "骑手尚未接单")
        else -> data.put("available", true).put("riderName", rider.name).put("riderMobile", rider.mobile)
            .put("lat", rider.lat).put("lng", rider.lng).put("locTime", rider.at)
    }
}

fun Backend.courierDetail(o: Order): JSONObject {
    if (o.carrierOrderNo == null) return obj("available" to false, "message" to "订单 ${o.orderNo} 尚未发起跑腿配送")
    val r = o.rider
    return obj("available" to true, "orderCode" to o.carrierOrderNo, "expressStatus" to o.express, "expressStatusText" to EXPRESS_TEXT[o.express],
        "expressWorkerName" to r?.name, "expressWorkerPhone" to r?.mobile, "actualFeeYuan" to o.carrierFeeCent / 100.0,
        "deliveryFeeYuan" to o.deliveryFeeCent / 100.0, "deliveryDistanceKm" to distanceKm(o)?.let { Math.round(it * 100) / 100.0 },
        "workerLocation" to r?.let { "${it.lng},${it.lat}" }, "lng" to r?.lng, "lat" to r?.lat, "locTime" to r?.at,
        "trace" to arr(o.trace.map { (at, status, desc) -> obj("time" to at, "status" to status, "statusText" to EXPRESS_TEXT[status], "desc" to desc) }))
}

/** Orders ready to dispatch, placed on the placeholder image: x and y are fractions (0..1) of its width and height from the top left. */
fun Backend.mapCanvas(q: Req): JSONObject {
    val s = store(q.user.warehouseId)
    val selected = q.query["selected"].orEmpty().split(',').map { it.trim() }
    val candidates = orders.values.filter { it.warehouseId == q.user.warehouseId && it.status == "READY_TO_DISPATCH" && blocker(it) == null }
    val placed = candidates.filter { it.lng != null && it.lat != null }.sortedBy { distanceKm(it) }
    val k = Math.cos(Math.toRadians(s.getDouble("lat")))
    val xs = placed.map { it.lng!! * k } + s.getDouble("lng") * k
    val ys = placed.map { it.lat!! } + s.getDouble("lat")
    var w = maxOf(xs.max() - xs.min(), 0.002)
    var h = maxOf(ys.max() - ys.min(), 0.002)
    if (w / h > MAP_W.toDouble() / MAP_H) h = w * MAP_H / MAP_W else w = h * MAP_W / MAP_H
    val left = (xs.max() + xs.min()) / 2 - w * 0.6
    val top = (ys.max() + ys.min()) / 2 + h * 0.6
    fun x(lng: Double) = Math.round((lng * k - left) / (w * 1.2) * 10000) / 10000.0
    fun y(lat: Double) = Math.round((top - lat) / (h * 1.2) * 10000) / 10000.0
    val points = placed.map { o ->
        val seq = selected.indexOf(o.id.toString()) + 1
        obj("orderId" to o.id, "orderNo" to o.orderNo, "label" to o.seq.toString(), "x" to x(o.lng!!), "y" to y(o.lat!!),
            "lng" to o.lng, "lat" to o.lat, "selected" to (seq > 0), "seq" to seq)
    }
    return obj("mapUrl" to q.base + "/fulfillment/dispatch-map.png", "points" to arr(points), "candidateCount" to candidates.size,
        "noCoordsCount" to candidates.size - placed.size, "storeX" to x(s.getDouble("lng")), "storeY" to y(s.getDouble("lat")),
        "storeLng" to s.getDouble("lng"), "storeLat" to s.getDouble("lat"),
        "farIds" to arr(placed.filter { distanceKm(it)!! > s.getDouble("batchRadiusKm") }.map { it.id.toString() }))
}

fun Backend.dispatchBatch(q: Req): JSONObject {
    val ids = q.body.getJSONArray("orderIds")
    val list = (0 until ids.length()).map { ids.getLong(it) }.distinct()
    if (list.size !in 1..3) fail(422, "联单一次 1～3 单，本次 ${list.size} 单")
    val radius = store(q.user.warehouseId).getDouble("batchRadiusKm")
    val checked = list.map { id ->
        val o = orders[id]?.takeIf { it.warehouseId == q.user.warehouseId }
        val km = o?.let { distanceKm(it) }
        Triple(o, km, when {
            o == null -> "订单 $id 不存在或不属于本门店"
            blocker(o) != null -> blocker(o)
            km == null -> "订单 ${o.orderNo} 的收货地址没有坐标"
            km > radius -> "订单 ${o.orderNo} 距门店 ${"%.1f".format(km)} 公里，超出联单范围 ${"%.1f".format(radius)} 公里"
            else -> null
        })
    }
    // One rider takes the batch: the carrier cheapest for its farthest stop, one waybill for all.
    val farthest = checked.filter { it.third == null }.maxOfOrNull { it.second!! }
    val carrier = farthest?.let { km -> carriers(checked.first { it.third == null }.first!!).minBy { feeCent(it, km) } }
    val waybill = carrier?.getString("code") + newId()
    val results = checked.mapIndexed { n, (o, km, error) ->
        val failure = error ?: runCatching { startDelivery(o!!, carrier!!.getString("code"), feeCent(carrier, km!!), waybill) }.exceptionOrNull()?.message
        obj("orderId" to list[n], "orderNo" to o?.orderNo, "ok" to (failure == null), "error" to failure, "carrier" to o?.carrier.takeIf { failure == null },
            "feeCent" to o?.carrierFeeCent.takeIf { failure == null }, "supplierOrderId" to waybill.takeIf { failure == null })
    }
    return obj("okCount" to results.count { it.getBoolean("ok") }, "failCount" to results.count { !it.getBoolean("ok") }, "results" to arr(results))
}
