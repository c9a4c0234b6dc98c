// State of the backend stand-in (see PosBackendStub.kt): the seed turned into objects that requests
// change, and the figures computed from them (amounts, refunds, weighing differences, distances).
package backend

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class Session(val username: String, val displayName: String, val warehouseId: String, val refreshToken: String)

class Device(val id: Long, val deviceCode: String, var serialNumber: String, val warehouseId: String, val profileCode: String) {
    var credential = ""
    var lastReport: JSONObject? = null
}

class PrintTask(val id: Long, val deviceId: Long, var job: JSONObject)

class Refund(val id: Long, val warehouseId: String, val amountCent: Long, val at: Long)

class Rider(val name: String, val mobile: String, val lng: Double, val lat: Double, val at: Long)

class Item(val id: Long, val product: JSONObject, val quantity: Int, private val free: Boolean) {
    var actualWeightGram: Long? = null
    var refundedCent = 0L
    val weight get() = product.getString("saleMode") == "WEIGHT"
    val name: String get() = product.getString("name")
    val unitPriceCent get() = product.getLong("unitPriceCent")
    val orderedCent get() = unitPriceCent * quantity
    val paidCent get() = if (free) 0L else orderedCent
    val estimateWeightGram get() = if (weight) product.getLong("specWeightGram") * quantity else null

    /** The weighed amount at the ordered price, never more than was ordered. */
    val actualCent get() = actualWeightGram?.let { minOf(orderedCent, Math.round(orderedCent.toDouble() * it / estimateWeightGram!!)) } ?: orderedCent
    val refundableCent get() = paidCent - refundedCent

    /** The part of the weighing difference not refunded yet. */
    val openDiffCent get() = if (actualWeightGram == null || free) 0L else maxOf(0L, orderedCent - actualCent - refundedCent)
    val settled get() = !weight || actualWeightGram != null || (paidCent > 0 && refundableCent == 0L)
}

class Order(s: JSONObject, val items: List<Item>, now: Long) {
    val id = s.getLong("id")
    val orderNo: String = s.getString("orderNo")
    val warehouseId: String = s.getString("warehouseId")
    val fulfillmentCode: String = s.getString("fulfillmentCode")
    val seq = s.optInt("seq")
    val createdAt = ago(s.optLong("minutesAgo"), now)
    val deliveryType: String = s.optString("deliveryType", "NORMAL")
    val pickupCode = s.str("pickupCode")
    val nickname = s.str("nickname")
    val mobile = s.str("mobile")
    val member = s.optBoolean("member")
    val customerName = s.str("customerName")
    val address = s.str("address")
    val lng = (s.opt("lng") as? Number)?.toDouble()
    val lat = (s.opt("lat") as? Number)?.toDouble()
    val free = s.optBoolean("free")
    val packFeeCent = s.optLong("packFeeCent")
    val deliveryFeeCent = s.optLong("deliveryFeeCent")
    val remark = s.str("remark")
    val reissueOf = s.str("reissueOf")

    /** PENDING, SCANNED, WEIGHING, READY_TO_DISPATCH, READY_FOR_PICKUP, DISPATCHED, COMPLETED, CANCELLED. */
    var status: String = s.optString("status", "PENDING")

    /** PAID, COMPLETED, REFUNDED or CANCELLED. */
    var orderStatus = if (status == "COMPLETED") "COMPLETED" else "PAID"

    /** null, PENDING_CONFIRMATION (a weighing difference to refund or confirm), CONFIRMED or REFUNDED. */
    var weighAdjust = s.str("weighAdjust")
    var feeRefundedCent = 0L
    var cancelRequest = s.str("cancelRequest")
    var carrier: String? = null
    var carrierOrderNo: String? = null
    var carrierFeeCent = 0L
    var express = ""
    var dispatchedAt: Long? = null
    var deliveryCancelled = false
    var rider: Rider? = null
    var quotes = listOf<JSONObject>()
    val trace = mutableListOf<Triple<Long, String, String>>()
    val supplier: JSONObject? = s.optJSONObject("supplier")
    val supplierDeliveredAt = supplier?.lng("deliveredMinutesAgo")?.let { ago(it, now) }
    var hubReceivedAt: Long? = null
    var verifiedAt = s.optJSONObject("pickupVerified")?.let { ago(it.optLong("minutesAgo"), now) }
    var verifiedBy = s.optJSONObject("pickupVerified")?.str("by")

    val isPickup get() = deliveryType == "PICKUP"
    val hasWeigh get() = items.any { it.weight }
    val goodsCent get() = items.sumOf { it.orderedCent }
    val feesCent get() = if (free) 0L else packFeeCent + deliveryFeeCent
    val paidCent get() = if (free) 0L else goodsCent + feesCent
    val refundCent get() = items.sumOf { it.refundedCent } + feeRefundedCent
    val refundableCent get() = paidCent - refundCent
    val openDiffCent get() = items.sumOf { it.openDiffCent }
    val diffCent get() = items.filter { it.actualWeightGram != null }.sumOf { it.actualCent - it.orderedCent }
    val activeDelivery get() = carrierOrderNo != null && !deliveryCancelled && express != "RECEIVED"
    val open get() = orderStatus == "PAID"
    val weighStatus
        get() = when {
            !hasWeigh -> "NONE"
            items.any { !it.settled } -> "PENDING"
            weighAdjust == "PENDING_CONFIRMATION" -> "DIFF_PENDING"
            else -> "WEIGHED"
        }
    val itemCount get() = items.sumOf { it.quantity }
    val mobileMasked get() = mobile?.let { if (it.length == 11) it.take(3) + "****" + it.takeLast(4) else it }

    /** A prepared order moves on: ready to dispatch, or ready for pickup. */
    fun advance() {
        if (open && status in setOf("PENDING", "SCANNED", "WEIGHING") && items.all { it.settled } && weighAdjust != "PENDING_CONFIRMATION") {
            status = if (isPickup) "READY_FOR_PICKUP" else "READY_TO_DISPATCH"
        }
    }
}

class Ticket(s: JSONObject, val order: Order, val item: Item, now: Long) {
    val id = s.getLong("id")
    val type: String = s.optString("type", "REFUND")
    val qty = s.optLong("qty", 1)
    val amountCent = s.optLong("amountCent")
    var refundAmountCent = s.optLong("refundAmountCent")

    /** PENDING, APPROVED, WAREHOUSE_CONFIRMED, REFUNDED or REJECTED. */
    var status: String = s.optString("status", "PENDING")
    val createdAt = ago(s.optLong("minutesAgo"), now)
    val reason = s.str("reason")
    val description = s.str("description")
    val evidence = s.optJSONArray("evidenceImages")
    var rejectReason = s.str("rejectReason")
    var pickupActive = s.optJSONObject("pickup")?.optBoolean("active") ?: false
    val pickupDeliveredAt = s.optJSONObject("pickup")?.lng("deliveredMinutesAgo")?.let { ago(it, now) }
}

fun ago(minutes: Long, now: Long) = now - minutes * 60_000

fun iso(ms: Long?): String? = ms?.let { Instant.ofEpochMilli(it).truncatedTo(ChronoUnit.SECONDS).toString() }

fun localDate(ms: Long): LocalDate = LocalDate.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())

val EXPRESS_TEXT = mapOf(
    "ALLOCATION" to "待骑手接单", "WAIT_PICKUP" to "待取货", "PICKING" to "取货中", "DISTRIBUTION" to "配送中",
    "FAIL" to "配送失败", "RECEIVED" to "已送达", "CANCEL" to "已取消",
)

class Backend(seed: JSONObject) {
    private val random = SecureRandom()
    private var lastId = 90_000_000L
    val stores = seed.getJSONArray("stores").objects().associateBy { it.getString("id") }
    val accounts = seed.getJSONArray("accounts").objects()
    val bindingCodes = seed.getJSONArray("bindingCodes").objects()
    val usedCodes = mutableSetOf<String>()
    val knownDevices = seed.getJSONArray("knownDevices").objects()
    val products = seed.getJSONArray("products").objects().associateBy { it.getLong("skuId") }
    val aiMappings = seed.getJSONArray("aiMappings").objects()
    val sessions = HashMap<String, Session>()
    val devices = mutableListOf<Device>()
    val orders = LinkedHashMap<Long, Order>()
    val weighEvents = HashMap<String, String>()
    val refunds = mutableListOf<Refund>()
    val tasks = LinkedHashMap<Long, PrintTask>()
    val arrivals = seed.getJSONArray("arrivals").objects()
    val aftersales: List<Ticket>

    init {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toEpochMilli()
        seed.getJSONArray("orders").objects().forEach { addOrder(it, now) }
        aftersales = seed.getJSONArray("aftersales").objects().map { t ->
            val order = orders.getValue(t.getLong("orderId"))
            Ticket(t, order, order.items.single { it.id == t.getLong("orderItemId") }, now)
        }
        for (a in arrivals) for (key in listOf("deliveredAt", "receivedAt")) a.put(key, a.lng(key.replace("At", "MinutesAgo"))?.let { ago(it, now) })
    }

    fun now() = System.currentTimeMillis()
    fun newId() = ++lastId
    fun code(chars: String, n: Int) = (1..n).map { chars[random.nextInt(chars.length)] }.joinToString("")
    fun token(prefix: String) = prefix + code("0123456789abcdef", 24)
    fun store(id: String): JSONObject = stores.getValue(id)

    fun addOrder(s: JSONObject, now: Long): Order {
        val items = s.getJSONArray("items").objects().map { i ->
            Item(i.getLong("id"), products[i.getLong("skuId")] ?: error("unknown sku ${i.opt("skuId")}"), i.optInt("quantity", 1), s.optBoolean("free")).apply {
                actualWeightGram = i.lng("actualWeightGram")
                refundedCent = i.optLong("refundedCent")
            }
        }
        val o = Order(s, items, now)
        items.filter { it.refundedCent > 0 }.forEach { refunds += Refund(newId(), o.warehouseId, it.refundedCent, o.createdAt) }
        s.optJSONObject("delivery")?.let { d ->
            o.carrier = d.str("carrier")
            o.carrierOrderNo = d.str("carrierOrderNo")
            o.carrierFeeCent = d.optLong("feeCent")
            d.optJSONObject("rider")?.let { r ->
                o.rider = Rider(r.getString("name"), r.getString("mobile"), r.getDouble("lng"), r.getDouble("lat"), ago(r.optLong("minutesAgo"), now))
            }
            val trace = d.getJSONArray("trace")
            for (k in 0 until trace.length()) trace.getJSONArray(k).let { o.trace += Triple(ago(it.getLong(1), now), it.getString(0), EXPRESS_TEXT.getValue(it.getString(0))) }
            o.express = o.trace.last().second
            o.dispatchedAt = o.trace.first().first
        }
        orders[o.id] = o
        return o
    }

    /** An order of the cashier's store. */
    fun order(req: Req, id: String): Order {
        val o = id.toLongOrNull()?.let { orders[it] } ?: fail(404, "订单不存在：$id")
        if (o.warehouseId != req.user.warehouseId) fail(403, "订单 ${o.orderNo} 不属于本门店")
        return o
    }

    fun distanceKm(o: Order): Double? {
        val s = store(o.warehouseId)
        if (o.lng == null || o.lat == null) return null
        val p1 = Math.toRadians(s.getDouble("lat"))
        val p2 = Math.toRadians(o.lat)
        val h = Math.pow(Math.sin((p2 - p1) / 2), 2.0) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(o.lng - s.getDouble("lng")) / 2), 2.0)
        return 2 * 6371.0 * Math.asin(Math.sqrt(h))
    }

    /** Refunds the given amounts per item plus part of the fees, and records it. */
    fun refund(o: Order, parts: List<Pair<Item, Long>>, feeCent: Long): Refund {
        parts.forEach { (item, cent) -> item.refundedCent += cent }
        o.feeRefundedCent += feeCent
        val r = Refund(newId(), o.warehouseId, parts.sumOf { it.second } + feeCent, now())
        refunds += r
        if (o.refundableCent == 0L) o.orderStatus = "REFUNDED"
        if (o.weighAdjust == "PENDING_CONFIRMATION" && o.openDiffCent == 0L) {
            o.weighAdjust = "REFUNDED"
            o.advance()
        }
        return r
    }

    /** Refunds everything still refundable. */
    fun refundAll(o: Order) = refund(o, o.items.filter { it.refundableCent > 0 }.map { it to it.refundableCent }, o.feesCent - o.feeRefundedCent)

    /** The order is closed with a full refund of what is left; returns the amount. */
    fun cancelOrder(o: Order): Long {
        if (!o.open) fail(409, "订单 ${o.orderNo} 当前状态（${o.orderStatus}）不能取消")
        if (o.activeDelivery) fail(409, "订单 ${o.orderNo} 正在配送中，请先取消配送")
        val amount = o.refundableCent
        if (amount > 0) refundAll(o)
        o.orderStatus = "CANCELLED"
        o.status = "CANCELLED"
        o.cancelRequest = null
        return amount
    }
}
