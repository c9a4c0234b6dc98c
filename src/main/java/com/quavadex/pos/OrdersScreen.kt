/*
 * Runs the order board and its delivery view: the activity's gateway fetches recent orders and
 * today's totals in the background, and render() then rebuilds the filter chips, the card list and
 * the detail pane from those cached orders. The fields orders, filter and selectedId are the
 * screen's whole state. Any click changes one of them and calls render() again. Actions built by
 * actions() go through act(), which shows progress in the status line and, on success, asks
 * MainActivity to refresh the board. Dialog-based actions (quotes, cancelling delivery, hub
 * receipt) open a sheet whose note label mirrors progress and errors, so the sheet can stay open
 * on failure.
 */
package com.quavadex.pos

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quavadex.pos.device.BackendFulfillmentGateway
import com.quavadex.pos.domain.CancelRequestReviewResult
import com.quavadex.pos.domain.CourierDetailInfo
import com.quavadex.pos.domain.DeliveryQuoteResult
import com.quavadex.pos.domain.FulfillmentOrderStats
import com.quavadex.pos.domain.FulfillmentOrderSummary
import com.quavadex.pos.domain.RiderLocationInfo
import com.quavadex.pos.domain.pickupPayStatusText

/**
 * 「订单」看板：统计筛选 + 今日小结；左侧最近订单卡片，点选后右侧为该单详情与当前状态可做的操作。
 * 「配送」是同一看板的待发单 / 配送中视图，可转去地图派单。每个操作成功后经 MainActivity 刷新看板；
 * 失败只提示后端的信息，看板不变。
 */
class OrdersScreen(private val activity: MainActivity) {
    /**
     * The last successful fetch. It is replaced only in refresh(), so a failed refresh keeps
     * showing the previous list.
     */
    private var orders = emptyList<FulfillmentOrderSummary>()
    /**
     * A FILTERS key or "ship". It drives the title, the map button's visibility, the chip
     * highlight and which cards are listed.
     */
    private var filter = "all"
    /**
     * Survives refreshes. If the id is no longer among the orders, the detail pane falls back to
     * the placeholder card.
     */
    private var selectedId: String? = null
    /**
     * A getter, so the gateway is read from activity.adapters on every use rather than captured
     * once.
     */
    private val gateway get() = activity.adapters.gateway

    private val title = activity.label("订单看板", 20f, COLOR_BLACK, true)
    private val today = activity.label("今日 —", 12f, COLOR_ORANGE, true).apply {
        setPadding(dp(12), dp(6), dp(12), dp(6))
        background = activity.rounded(Color.WHITE, 12, COLOR_ORANGE)
    }
    /**
     * Shown only in the "ship" view; render() hides it otherwise.
     */
    private val mapButton = activity.button("地图派单", false) { activity.open("map") }
    private val chips = LinearLayout(activity)
    private val status = activity.label("点选订单卡片，查看详情与当前可做的操作。", 13f, COLOR_ORANGE, true).apply {
        setPadding(dp(13), dp(10), dp(13), dp(10))
        background = activity.rounded(Color.WHITE, 8, COLOR_ORANGE)
    }
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val detail = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Two columns: the card list has a fixed 460dp width, and the detail pane takes the remaining
     * weight.
     */
    val root: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(10), dp(16), dp(10))
        setBackgroundColor(WARM_CANVAS)
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title)
            // A weighted spacer that pushes the today label and the buttons to the end of the
            // header row.
            addView(View(activity), lp(0, 1, 1f))
            addView(today)
            addView(mapButton, lp(-2, dp(40)).apply { marginStart = dp(8) })
            addView(activity.button("刷新", false) { activity.refreshOrdersInBackground(true) }, lp(-2, dp(40)).apply { marginStart = dp(8) })
        })
        addView(HorizontalScrollView(activity).apply { addView(chips) }, lp(-1, -2, top = dp(8)))
        addView(status, lp(-1, -2, top = dp(8)))
        addView(LinearLayout(activity).apply {
            addView(ScrollView(activity).apply { addView(list) }, lp(dp(460), -1))
            addView(ScrollView(activity).apply { addView(detail) }, lp(0, -1, 1f).apply { marginStart = dp(12) })
        }, lp(-1, 0, 1f, dp(8)))
    }

    /** 打开看板：[dispatchView] 为「配送」视图（待发单 + 配送中）；打开即刷新。 */
    fun open(dispatchView: Boolean): View {
        // Renders the cached orders at once so the view appears before the fetch, then refreshes
        // to replace them.
        filter = if (dispatchView) "ship" else "all"
        render()
        refresh()
        return root
    }

    /** 后台取最近订单与今日小结；成功后重绘并调用 [done]，失败时看板保持原样。 */
    fun refresh(done: () -> Unit = {}) {
        // Both calls run in one background job as a pair. If either throws, neither the orders nor
        // the today label change and done is not called.
        activity.background({ gateway.fetchRecentOrders() to gateway.fetchTodayStats() }) { result ->
            result.onSuccess { (recent, t) ->
                orders = recent
                // All amounts are kept in cents and shown through yuan().
                today.text = "今日 ${t.orderCount} 单 · 销售 ${yuan(t.salesCent)} · 会员 ${yuan(t.memberCent)} · 退款 ${yuan(t.refundCent)}"
                render()
                done()
            }
            result.onFailure { activity.fail(status, "订单刷新失败", it) }
        }
    }

    // region 看板

    private fun render() {
        // Rebuilds all three areas from the state fields; nothing is patched in place.
        title.text = if (filter == "ship") "配送 · 待发单 / 配送中" else "订单看板"
        mapButton.visibility = if (filter == "ship") View.VISIBLE else View.GONE
        // Stats come from the full list, so chip counts stay the same whichever filter is active.
        val stats = FulfillmentOrderStats.from(orders)
        chips.removeAllViews()
        FILTERS.forEach { (key, name) ->
            chips.addView(activity.label("$name ${count(stats, key)}", 13f, if (key == filter) COLOR_ORANGE else WARM_INK, key == filter).apply {
                setPadding(dp(14), dp(7), dp(14), dp(7))
                background = activity.rounded(if (key == filter) PALE_ORANGE else Color.WHITE, 14, if (key == filter) COLOR_ORANGE else WARM_BORDER)
                setOnClickListener { filter = key; render() }
            }, lp(-2, -2).apply { marginEnd = dp(8) })
        }
        list.removeAllViews()
        // Each order is counted alone through FulfillmentOrderStats, so the list reuses the chips'
        // counting rules. With "ship", an order is listed when it counts toward pendingDispatch or
        // delivering.
        val shown = orders.filter { count(FulfillmentOrderStats.from(listOf(it)), filter) > 0 }
        if (shown.isEmpty()) list.addView(activity.label("没有符合条件的订单。", 13f, WARM_MUTED))
        shown.forEach { list.addView(card(it), lp(-1, -2).apply { bottomMargin = dp(8) }) }
        detail.removeAllViews()
        // Looks the selection up in the whole list, so the selected order keeps its detail even
        // when the current filter hides its card.
        detail.addView(orders.firstOrNull { it.id == selectedId }?.let { detailCard(it) }
            ?: activity.card().apply { addView(activity.label("未选择订单：点左侧卡片查看详情、发单、退款等操作。", 14f, WARM_MUTED)) })
    }

    private fun card(o: FulfillmentOrderSummary): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(10), dp(14), dp(10))
        // The selected card is marked by an orange border.
        background = activity.rounded(Color.WHITE, 10, if (o.id == selectedId) COLOR_ORANGE else WARM_BORDER)
        addView(LinearLayout(activity).apply {
            addView(activity.label("${o.displaySequenceLabel} · #${o.orderNo}", 15f, COLOR_BLACK, true), lp(0, -2, 1f))
            addView(activity.label(if (o.isPickup) "自提 ${o.pickupCode.orEmpty()}" else "配送", 12f, COLOR_ORANGE, true))
        })
        addView(activity.label(customer(o), 12f, WARM_INK))
        addView(activity.label(products(o).joinToString("、"), 12f, WARM_INK))
        addView(activity.label("实付 ${yuan(o.paidAmountCent)}" + refunded(o), 13f, COLOR_ORANGE, true))
        addView(activity.label(statusText(o), 12f, WARM_MUTED))
        rider(o)?.let { addView(activity.label(it, 12f, COLOR_GREEN)) }
        setOnClickListener { selectedId = o.id; render() }
    }

    private fun detailCard(o: FulfillmentOrderSummary): View = activity.card().apply {
        addView(activity.label("${o.displaySequenceLabel} · #${o.orderNo}", 18f, COLOR_BLACK, true))
        addView(activity.label(statusText(o), 13f, COLOR_ORANGE, true), lp(-1, -2, top = dp(4)))
        val actions = actions(o)
        if (actions.isEmpty()) addView(activity.label("当前状态没有可做的操作。", 12f, WARM_MUTED), lp(-1, -2, top = dp(8)))
        // Buttons go in rows of four, and the first action is drawn as the primary one. With six
        // actions the second row holds two buttons plus two weighted spacers, so widths stay
        // equal.
        actions.chunked(4).forEach { line ->
            addView(LinearLayout(activity).apply {
                line.forEach { (name, run) -> addView(activity.button(name, name == actions[0].first, run), lp(0, dp(44), 1f).apply { marginEnd = dp(6) }) }
                repeat(4 - line.size) { addView(View(activity), lp(0, 1, 1f)) }
            }, lp(-1, -2, top = dp(8)))
        }
        // Adds a row only for a non-blank value, so a null or empty result (for example, no rider)
        // leaves no row at all.
        fun info(name: String, value: String?) {
            if (!value.isNullOrBlank()) addView(LinearLayout(activity).apply {
                addView(activity.label(name, 12f, WARM_MUTED), lp(dp(84), -2))
                addView(activity.label(value, 14f, COLOR_BLACK), lp(0, -2, 1f))
            }, lp(-1, -2, top = dp(6)))
        }
        info("顾客", customer(o))
        info("下单时间", local(o.createdAt))
        info("履约码", o.fulfillmentCode)
        if (o.isPickup) info("自提", "取货码 ${o.pickupCode ?: "—"}" + if (o.pickupVerified) " · 已核销" else "")
        else info("配送", (o.deliveryAddress ?: "—") + if (o.deliveryHasCoords) "" else "（地址无坐标）")
        // Both parts null gives "", so the row is skipped.
        info("预约", listOfNotNull(o.deliveryDate, o.deliveryTimeText).joinToString(" "))
        info("商品", products(o).joinToString("\n"))
        info("金额", "商品 ${yuan(o.goodsAmountCent)} · 打包 ${yuan(o.packFeeCent)} · 运费 ${yuan(o.deliveryFeeCent)} · " +
            "应付 ${yuan(o.payableAmountCent)} · 实付 ${yuan(o.paidAmountCent)}" + refunded(o))
        info("运单", o.carrierOrderNo?.let { it + if (o.deliveryCancelled) "（配送已取消）" else "" })
        info("骑手", rider(o))
        info("取消申请", o.cancelRequestReason?.let { "顾客申请取消：${it.ifBlank { "未留言" }}" })
        info("售后", o.aftersalePending?.let { "${it.typeText} · ${it.status} · ${yuan(it.amountCent)} · ${it.reason.orEmpty()}" })
        // The supplier row appears when a supplier is named or a delivery is still pending.
        if (o.supplierName.isNotBlank() || o.supplierDeliveryPending) info("供应商",
            "${o.supplierName} · " + (if (o.supplierDeliveryPending) "尚未送达" else "已送达 ${local(o.supplierDeliveredAt)} · ${o.supplierDeliveryNote}"))
        info("配送凭证", (o.gxdPickPhotos + o.gxdFinishPhotos).joinToString("\n"))
        info("备注", o.remark)
    }

    /** 按订单当前状态可做的操作。 */
    private fun actions(o: FulfillmentOrderSummary): List<Pair<String, () -> Unit>> = buildList {
        val paid = o.orderStatus == "PAID"
        // A live delivery has a carrier order that is not cancelled and an express status other
        // than RECEIVED or CANCEL. If deliveryCancelled is true this is false, so "发单" and "门店取消"
        // return for a paid order.
        val delivering = o.carrierOrderNo != null && !o.deliveryCancelled && o.expressStatus !in setOf("RECEIVED", "CANCEL")
        if (paid && o.fulfillmentStatus in setOf("PENDING", "SCANNED", "WEIGHING")) add("履约/称重" to { activity.openFulfillment(o.fulfillmentCode) })
        if (o.weighStatus == "DIFF_PENDING") add("差价不退" to {
            act("确认差价不退", { gateway.confirmWeighNoRefund(o.id) }) { if (it.ok) it.message else "未确认：${it.message}" }
        })
        // Only delivery orders that are ready and have no live delivery can be dispatched; the
        // click starts with quotes().
        if (paid && !o.isPickup && o.fulfillmentStatus == "READY_TO_DISPATCH" && !delivering) add("发单" to { quotes(o) })
        if (delivering) add("取消配送" to { cancelDelivery(o) })
        // Rider location is offered only once a rider has accepted a live delivery.
        if (delivering && o.riderAccepted) add("骑手位置" to { act("查询骑手位置", { gateway.fetchRiderLocation(o.id) }, after = { riderSheet(o, it) }) { "骑手位置 #${o.orderNo}：${it.expressStatusText ?: it.message.orEmpty()}" } })
        // Courier details stay available whenever a carrier order number exists, even after
        // delivery ends or is cancelled.
        if (o.carrierOrderNo != null) add("跑腿详情" to { act("查询跑腿详情", { gateway.fetchCourierDetail(o.id) }, after = { courierSheet(o, it) }) { "跑腿详情 #${o.orderNo}：${it.expressStatusText.ifBlank { it.message.orEmpty() }}" } })
        if (o.hubPending) add("确认收货" to { hubReceipt(o) })
        // Approve and reject always appear together, and both call the same review endpoint with a
        // different flag.
        if (o.cancelRequestReason != null) {
            add("同意取消" to { act("同意取消申请", { gateway.reviewCancelRequest(o.id, true) }, text = ::reviewText) })
            add("拒绝取消" to { act("拒绝取消申请", { gateway.reviewCancelRequest(o.id, false) }, text = ::reviewText) })
        }
        // Asks for confirmation in a dialog before the store cancels, since the order is refunded
        // in full.
        if (paid && !delivering) add("门店取消" to {
            AlertDialog.Builder(activity).setTitle("门店取消订单").setMessage("确定取消订单 #${o.orderNo} 吗？取消后整单退款给顾客。")
                .setPositiveButton("确认取消订单") { _, _ -> act("门店取消", { gateway.storeCancelOrder(o.id) }, text = ::reviewText) }
                .setNegativeButton("返回", null).show()
        })
        // Shown while something is left to refund: paid 3000 with 1000 refunded shows it, and paid
        // 3000 with 3000 refunded hides it.
        if (o.paidAmountCent > o.refundAmountCent) add("退款" to { activity.startRefund(o.id) { activity.refreshOrdersInBackground(false) } })
    }

    // endregion

    // region 操作

    /**
     * 在后台执行 [work]：成功后（先 [after]）状态行显示 [text] 并刷新看板；失败时状态行与 [note] 显示后端信息，看板不变。
     */
    private fun <T> act(what: String, work: () -> T, note: TextView? = null, after: (T) -> Unit = {}, text: (T) -> String) {
        // The progress text is set before the work starts, and the sheet's note (if any) copies
        // it.
        status.text = "正在$what…"
        note?.text = status.text
        activity.background(work) { result ->
            result.onSuccess {
                // after runs first, so a result sheet opens or a dialog closes before the status
                // text and toast appear, and only then is a board refresh requested.
                after(it)
                status.text = text(it)
                Toast.makeText(activity, status.text, Toast.LENGTH_SHORT).show()
                activity.refreshOrdersInBackground(false)
            }
            // On failure the dialog stays open and its note shows the backend message, so the user
            // can retry from the same sheet.
            result.onFailure {
                activity.fail(status, "${what}失败", it)
                note?.text = status.text
            }
        }
    }

    /**
     * Shared by the cancel review, store cancel and hub receipt actions, which all return
     * CancelRequestReviewResult.
     */
    private fun reviewText(r: CancelRequestReviewResult) = if (r.success) r.message else "未成功：${r.message}"

    /** 询价后选一个报价发单；钱包与货拉拉推荐一并列出。 */
    private fun quotes(o: FulfillmentOrderSummary) {
        // The quote sheet opens only after a successful quote fetch, through after.
        act("询价", { gateway.fetchDeliveryQuotes(o.id) }, after = { q -> quoteSheet(o, q) }) { "已询价 #${o.orderNo}：${it.quotes.size} 个报价，请选择后发单" }
    }

    private fun quoteSheet(o: FulfillmentOrderSummary, q: DeliveryQuoteResult) {
        val note = activity.label("", 13f, COLOR_ORANGE)
        // Declared before the sheet exists so button lambdas can dismiss it. It is assigned when
        // sheet() returns, before any button can be pressed.
        var dialog: AlertDialog? = null
        val w = q.wallet
        val views = mutableListOf<View>(
            text("网关 ${q.gateway} · 配送方式 ${q.systemDeliveryType}"),
            text(w?.let { "跑腿钱包：${if (it.ready) "已开通" else "未开通"} · 余额 ${it.balanceCent?.let(::yuan) ?: "—"} · 欠费 ${yuan(it.arrearsCent)}" } ?: "跑腿钱包：无"),
            text(if (q.huolalaRecommended) "推荐使用货拉拉" + if (q.recommendationForced) "（强制）" else "" else "未推荐货拉拉"),
        )
        if (q.quotes.isEmpty()) views += text("没有可用的报价。")
        q.quotes.forEach { quote ->
            views += activity.button("${quote.carrier} · ${yuan(quote.feeCent)}", true) {
                // Each button dispatches with its own quoteId and passes the note, so progress and
                // errors show inside the sheet.
                act("发单", { gateway.dispatchDelivery(o.id, quote.quoteId) }, note, after = { dialog?.dismiss() }) {
                    "已发单 #${o.orderNo}：${it.selectedQuote.carrier} · 运单 ${it.supplierOrderId} · 运费 ${yuan(it.finalFeeCent)}"
                }
            }
        }
        // The note goes last, below the quote buttons.
        dialog = sheet("发单 · #${o.orderNo}", views + note)
    }

    private fun cancelDelivery(o: FulfillmentOrderSummary) {
        val reason = activity.input("取消配送原因")
        val note = activity.label("", 13f, COLOR_ORANGE)
        var dialog: AlertDialog? = null
        dialog = sheet("取消配送 · #${o.orderNo}", listOf(text("运单 ${o.carrierOrderNo}；骑手接单后取消可能扣减运费。"), reason,
            activity.button("确认取消配送", true) {
                // The reason is read when the button is clicked, not when the sheet is built.
                act("取消配送", { gateway.cancelDelivery(o.id, reason.text.toString()) }, note, after = { dialog?.dismiss() }) {
                    "已取消配送 #${o.orderNo}（运单 ${it.orderCode} · ${it.result}），扣减运费 ¥${"%.2f".format(it.deductFeeYuan)}"
                }
            }, note))
    }

    private fun hubReceipt(o: FulfillmentOrderSummary) {
        val note = activity.label("", 13f, COLOR_ORANGE)
        var dialog: AlertDialog? = null
        // Photos are listed as URL text, with a single placeholder row when there are none.
        val photos = o.supplierDeliveryPhotos.mapIndexed { i, url -> text("照片 ${i + 1}：$url") }.ifEmpty { listOf(text("送达照片：无")) }
        dialog = sheet("确认收货 · #${o.orderNo}", listOf(text("供应商 ${o.supplierName} · 送达 ${local(o.supplierDeliveredAt)}"),
            text("送达备注：${o.supplierDeliveryNote.ifBlank { "无" }}")) + photos + listOf(
            activity.button("确认收货", true) {
                act("确认收货", { gateway.confirmHubReceipt(o.id) }, note, after = { dialog?.dismiss() }, text = ::reviewText)
            }, note))
    }

    /**
     * When the location is unavailable, listOfNotNull drops the rider rows and keeps only the
     * status and message.
     */
    private fun riderSheet(o: FulfillmentOrderSummary, r: RiderLocationInfo) {
        sheet("骑手位置 · #${o.orderNo}", listOfNotNull(
            text("配送状态：${r.expressStatusText ?: r.expressStatus ?: "—"}"),
            if (r.available) text("骑手 ${r.riderName.orEmpty()} · ${r.riderMobile.orEmpty()}") else null,
            if (r.available) text("位置 ${r.lng}, ${r.lat} · 定位于 ${activity.timeText(r.locTime)}") else null,
            r.staticMapUrl?.let { text("地图：$it") },
            r.message?.let { text(it) },
        ))
    }

    private fun courierSheet(o: FulfillmentOrderSummary, c: CourierDetailInfo) {
        // When unavailable, only the message is shown, or a default if the message is null.
        val views = mutableListOf(text(if (c.available) "运单 ${c.orderNo} · ${c.expressStatusText.ifBlank { c.expressStatus }}" else c.message ?: "暂无跑腿信息"))
        if (c.available) {
            views += text("骑手 ${c.riderName.ifBlank { "未接单" }} · ${c.riderMobile}")
            views += text("实付运费 ${c.actualFeeYuan?.let { "¥%.2f".format(it) } ?: "—"} · 顾客运费 ${c.deliveryFeeYuan?.let { "¥%.2f".format(it) } ?: "—"} · 距离 ${c.deliveryDistanceKm?.let { "$it km" } ?: "—"}")
            if (c.workerLocation.isNotBlank()) views += text("骑手位置 ${c.workerLocation} · 定位于 ${activity.timeText(c.locTime)}")
            c.message?.let { views += text(it) }
            views += activity.label("配送轨迹", 13f, COLOR_BLACK, true)
            // Each trace entry shows its time, its status text (falling back to the raw status)
            // and its description.
            c.trace.forEach { views += text("${activity.timeText(it.time)}  ${it.statusText.ifBlank { it.status }}  ${it.desc}") }
        }
        sheet("跑腿详情 · #${o.orderNo}", views)
    }

    // endregion

    // region 组件与文字

    private fun sheet(title: String, views: List<View>): AlertDialog {
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            views.forEach { addView(it, lp(-1, if (it is android.widget.Button) dp(44) else -2, top = dp(6))) }
        }
        return AlertDialog.Builder(activity).setTitle(title).setView(ScrollView(activity).apply { addView(body) })
            .setNegativeButton("关闭", null).show()
    }

    private fun text(value: String) = activity.label(value, 14f, COLOR_BLACK)

    /**
     * Drops null and blank parts before joining, so a missing nickname leaves no stray separator.
     */
    private fun customer(o: FulfillmentOrderSummary) =
        listOfNotNull(o.customerIdentityLabel, o.nickname, o.mobileMasked).filter { it.isNotBlank() }.joinToString(" · ")

    /**
     * Uses prepared product lines when there are any, otherwise the product names.
     */
    private fun products(o: FulfillmentOrderSummary) = o.productLines.ifEmpty { o.products.map { it.name } }

    private fun refunded(o: FulfillmentOrderSummary) = if (o.refundAmountCent > 0) " · 已退 ${yuan(o.refundAmountCent)}" else ""

    /**
     * A named rider takes precedence. Otherwise a waiting order adds the minutes since dispatch
     * only when that value is zero or more.
     */
    private fun rider(o: FulfillmentOrderSummary): String? = when {
        o.gxdRiderName != null -> "骑手 ${o.gxdRiderName} · ${o.gxdRiderMobile.orEmpty()}"
        o.riderWaiting -> "待骑手接单" + o.dispatchedMinutesAgo().takeIf { it >= 0 }?.let { " · 已派单 $it 分钟" }.orEmpty()
        else -> null
    }

    /**
     * Null entries are dropped and duplicates removed. For example, a READY_FOR_PICKUP fulfillment
     * with WAIT_PICKUP express shows "待取货" once. An unknown fulfillment status shows its raw code,
     * while unknown weigh and express codes are left out.
     */
    private fun statusText(o: FulfillmentOrderSummary) = listOfNotNull(
        pickupPayStatusText(o.orderStatus),
        STATUS_TEXT[o.fulfillmentStatus] ?: o.fulfillmentStatus,
        WEIGH_TEXT[o.weighStatus],
        if (o.deliveryCancelled) "配送已取消" else EXPRESS_TEXT[o.expressStatus],
        "顾客申请取消".takeIf { o.cancelRequestReason != null },
        o.aftersalePending?.let { "售后待处理" },
        "供应商已送达待收货".takeIf { o.hubPending },
        "供应商未送达".takeIf { o.supplierDeliveryPending },
    ).distinct().joinToString(" · ")

    /**
     * Null or blank input gives null, so info() skips the row. Otherwise the converted text is cut
     * to 16 characters and 'T' becomes a space.
     */
    private fun local(iso: String?) = iso?.takeIf { it.isNotBlank() }?.let { BackendFulfillmentGateway.isoUtcToLocalDateTime(it).take(16).replace('T', ' ') }

    private fun dp(value: Int) = activity.dp(value)

    // endregion

    private companion object {
        /** 筛选键与名称；"ship" 为「配送」视图（待发单 + 配送中），不作筛选片。 */
        val FILTERS = listOf("all" to "全部", "process" to "待处理", "dispatch" to "待发单", "delivering" to "配送中",
            "pickup" to "自提", "exceptions" to "异常", "refunded" to "已退款")

        // "all" and any unknown key fall through to the total. "ship" adds pending-dispatch and
        // delivering counts.
        fun count(s: FulfillmentOrderStats, key: String): Int = when (key) {
            "process" -> s.processCount
            "dispatch" -> s.pendingDispatch
            "delivering" -> s.delivering
            "pickup" -> s.pickupTotal
            "exceptions" -> s.exceptions
            "refunded" -> s.refundedCount
            "ship" -> s.pendingDispatch + s.delivering
            else -> s.total
        }

        val STATUS_TEXT = mapOf("PENDING" to "待履约", "SCANNED" to "已扫码", "WEIGHING" to "称重中", "PRINTING" to "打印中",
            "READY_TO_DISPATCH" to "待发单", "READY_FOR_PICKUP" to "待取货", "DISPATCHED" to "已发单", "COMPLETED" to "已完成",
            "CANCELLED" to "已取消", "EXCEPTION" to "异常", "FAILED" to "失败")
        // Codes missing from these maps give null, and statusText() drops them.
        val WEIGH_TEXT = mapOf("PENDING" to "待称重", "DIFF_PENDING" to "称重差价待确认", "WEIGHED" to "已称重", "EXCEPTION" to "称重异常")
        val EXPRESS_TEXT = mapOf("ALLOCATION" to "待骑手接单", "WAIT_PICKUP" to "待取货", "PICKING" to "取货中", "DISTRIBUTION" to "配送中",
            "FAIL" to "配送失败", "RECEIVED" to "已送达", "CANCEL" to "配送已取消")
    }
}
