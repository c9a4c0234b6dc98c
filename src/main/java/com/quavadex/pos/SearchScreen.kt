/*
 * Lays out a completed-order search: the side column holds the keyword and date form, and the pane
 * lists one card per matching order. search fetches through PaneScreen.call, so the query runs off
 * the UI thread and failures land on the status line. The refund and reissue actions on a card
 * both finish by calling refreshOrdersInBackground(false) and running search again, so the list is
 * rebuilt from the backend after each change. PaneScreen supplies the shared frame: a header, a
 * scrolling side column, a scrolling result pane, a status view the subclass places, and the
 * helpers the cards use.
 */
package com.quavadex.pos

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quavadex.pos.device.BackendFulfillmentGateway
import com.quavadex.pos.domain.CompletedOrderSummary

/**
 * “订单查询”工作区：按关键字与可选日期查已完成订单 → 核对自提/配送、金额、退款与待处理售后 → 退款或免费补发。
 */
class SearchScreen(activity: MainActivity) : PaneScreen(activity, "订单查询 · 已完成订单", "按订单号、手机号、昵称或商品查已完成订单，可退款或免费补发") {
    private val keywordInput = activity.input("订单号 / 手机号 / 昵称 / 商品")
    /**
     * Date text goes to the gateway as typed, with no local format check; empty fields are sent as
     * empty strings.
     */
    private val fromInput = activity.input("开始日期 yyyy-MM-dd")
    private val toInput = activity.input("结束日期 yyyy-MM-dd")

    init {
        side.addView(activity.card().apply {
            addView(activity.label("关键字", 12f, WARM_MUTED))
            addView(keywordInput, lp(-1, -2, top = dp(6)))
            addView(activity.label("下单日期（可不填）", 12f, WARM_MUTED), lp(-1, -2, top = dp(10)))
            addView(fromInput, lp(-1, -2, top = dp(6)))
            addView(toInput, lp(-1, -2, top = dp(6)))
            addView(activity.button("查询", true) { search() }, lp(-1, dp(44), top = dp(12)))
        })
        // The status view is placed under the form card; PaneScreen only creates it.
        side.addView(status, lp(-1, -2, top = dp(12)))
        status.text = "输入关键字查询已完成订单；关键字留空则按日期列出。"
        pane.addView(placeholder("等待查询", "查询后这里列出已完成订单：自提或配送、金额、退款与待处理售后，可退款或免费补发。"))
    }

    /** 查询已完成订单；[done] 是上一步操作的结果，查完后留在状态行。 */
    private fun search(done: String? = null) {
        val keyword = keywordInput.text.toString()
        call("查询", {
            activity.adapters.gateway.fetchCompletedOrders(keyword, dateFrom = fromInput.text.toString(), dateTo = toInput.text.toString())
        }) { orders ->
            pane.removeAllViews()
            // An empty result shows a placeholder instead of cards. The pane is cleared first, so
            // earlier results never remain.
            if (orders.isEmpty()) pane.addView(placeholder("没有结果", "没有符合条件的已完成订单，请换个关键字或日期。"))
            orders.forEach { pane.addView(orderCard(it), lp(-1, -2).apply { bottomMargin = dp(10) }) }
            // A message passed in from the previous action takes precedence over the count, so a
            // reissue result stays visible after the list reloads.
            status.text = done ?: "找到 ${orders.size} 单已完成订单。"
        }
    }

    private fun orderCard(order: CompletedOrderSummary): LinearLayout = activity.card().apply {
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(activity.label("#${order.orderNo}", 17f, COLOR_BLACK, true), lp(0, -2, 1f))
            if (order.reissueActive) addView(badge("补发进行中", COLOR_ORANGE, PALE_ORANGE))
            addView(badge(if (order.isPickup) "自提" else "配送", WARM_INK, WARM_SURFACE))
        })
        // nickname is preferred over customerName; when there is neither a name nor a masked
        // mobile, the value is a dash.
        addView(info("买家", listOfNotNull(order.nickname ?: order.customerName, order.mobileMasked).joinToString(" · ").ifEmpty { "—" }))
        addView(info("下单时间", time(order.createTime)))
        addView(info("商品", "${order.firstName ?: "商品"} 等 ${order.itemCount} 件"))
        if (order.isPickup) {
            addView(info("自提门店", order.pickupStoreName ?: "—"))
            addView(info("取货码", "${order.pickupCode ?: "—"} · ${if (order.pickupVerified) "已提货" else "未提货"}"))
        } else {
            addView(info("配送地址", order.deliveryAddress ?: "—"))
            // The rider line appears only when a rider name is present; a missing mobile becomes
            // an empty string.
            order.gxdRiderName?.let { addView(info("骑手", "$it ${order.gxdRiderMobile.orEmpty()} · 运单 ${order.carrierOrderNo ?: "—"}")) }
        }
        addView(info("金额", "商品 ${yuan(order.goodsAmountCent)} · 打包 ${yuan(order.packFeeCent)} · 配送 ${yuan(order.deliveryFeeCent)} · 实付 ${yuan(order.paidAmountCent)}"))
        addView(info("退款", if (order.refunded) "已退 ${yuan(order.refundAmountCent)}" else "无退款"))
        order.aftersalePending?.let {
            // PENDING and APPROVED get Chinese labels; any other status code is shown as received.
            val state = if (it.status == "PENDING") "待审核" else if (it.status == "APPROVED") "已同意" else it.status
            addView(info("售后待处理", "工单 ${it.id} · ${it.typeText} · ${it.reason ?: "—"} · ${yuan(it.amountCent)} · $state"))
        }
        order.remark?.let { addView(info("备注", it)) }
        addView(LinearLayout(activity).apply {
            addView(activity.button("退款", false) {
                // startRefund calls this only after a refund response arrives, never after a
                // failure, so the list reloads only when a refund was submitted.
                activity.startRefund(order.id) {
                    activity.refreshOrdersInBackground(false)
                    search()
                }
            }, lp(0, dp(42), 1f).apply { marginEnd = dp(8) })
            addView(activity.button("免费补发", true) { reissue(order) }, lp(0, dp(42), 1f))
        }, lp(-1, -2, top = dp(8)))
    }

    /** 免费补发：填写原因后创建补发单；后端拒绝时显示其原因。 */
    private fun reissue(order: CompletedOrderSummary) {
        // The reason is sent as typed, even when empty; the positive button runs the request
        // through call, whose status text shows progress.
        val reasonInput = activity.input("补发原因")
        AlertDialog.Builder(activity).setTitle("免费补发 #${order.orderNo}")
            .setMessage("按原订单商品免费补发一单，补发单重新履约。")
            .setView(LinearLayout(activity).apply {
                setPadding(dp(20), dp(8), dp(20), 0)
                addView(reasonInput, lp(-1, -2))
            })
            .setPositiveButton("确认补发") { _, _ ->
                call("补发", { activity.adapters.gateway.createReissue(order.id, reasonInput.text.toString()) }) {
                    Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                    activity.refreshOrdersInBackground(false)
                    // The backend message is passed to search, so it replaces the count on the
                    // status line.
                    search(it.message)
                }
            }
            .setNegativeButton("取消", null).show()
    }
}

/**
 * The frame that 订单查询, 售后 and 到货 share, as PickupVerifyView lays out: a header, a 360 dp left
 * column and a result pane on the right, each scrolling, and a status line the subclass places.
 */
abstract class PaneScreen(protected val activity: MainActivity, title: String, subtitle: String) {
    protected val status: TextView = activity.label("", 13f, COLOR_ORANGE, true).apply {
        setPadding(dp(13), dp(12), dp(13), dp(12))
        background = activity.rounded(Color.WHITE, 8, COLOR_ORANGE)
        setLineSpacing(dp(3).toFloat(), 1f)
    }
    protected val side = column()
    protected val pane = column()

    /**
     * The body row has height 0 with weight 1, so it fills the space the header leaves. Inside it,
     * the side column is fixed at 360 dp and the pane takes the rest.
     */
    val root: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(10), dp(16), dp(10))
        setBackgroundColor(WARM_CANVAS)
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(activity.label(title, 20f, COLOR_BLACK, true))
            addView(activity.label(subtitle, 13f, WARM_INK).apply { setPadding(dp(12), 0, 0, 0) })
        })
        addView(LinearLayout(activity).apply {
            addView(ScrollView(activity).apply { addView(side) }, lp(dp(360), -1))
            addView(ScrollView(activity).apply { addView(pane) }, lp(0, -1, 1f).apply { marginStart = dp(12) })
        }, lp(-1, 0, 1f, dp(8)))
    }

    protected fun dp(value: Int): Int = activity.dp(value)

    protected fun column(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /** ISO instants show as local time; other text as sent. */
    protected fun time(iso: String?): String =
        iso?.let { BackendFulfillmentGateway.isoUtcToLocalDateTime(it).take(16).replace('T', ' ') } ?: "—"

    /** Runs [work] on a Thread; the result goes to [done], a failure to the Toast and status line. */
    protected fun <T> call(what: String, work: () -> T, done: (T) -> Unit) {
        // Only the progress text is set here. On success, done must write the status itself, or
        // the progress text stays.
        status.text = "正在$what…"
        activity.background(work) { result ->
            result.onSuccess(done)
            result.onFailure { activity.fail(status, "${what}失败", it) }
        }
    }

    /**
     * The title column is fixed at 84 dp so values line up across rows; the value takes the
     * remaining width.
     */
    protected fun info(title: String, value: String): LinearLayout = LinearLayout(activity).apply {
        setPadding(0, dp(4), 0, dp(4))
        addView(activity.label(title, 12f, WARM_MUTED), lp(dp(84), -2))
        addView(activity.label(value, 14f, COLOR_BLACK), lp(0, -2, 1f))
    }

    /**
     * The badge carries its own layout params, so adding it without params keeps the 6 dp start
     * margin.
     */
    protected fun badge(text: String, color: Int, fill: Int): TextView = activity.label(text, 12f, color, true).apply {
        setPadding(dp(10), dp(4), dp(10), dp(4))
        background = activity.rounded(fill, 12)
        layoutParams = lp(-2, -2).apply { marginStart = dp(6) }
    }

    protected fun placeholder(title: String, message: String): LinearLayout = activity.card().apply {
        gravity = Gravity.CENTER
        setPadding(dp(30), dp(50), dp(30), dp(50))
        addView(activity.label(title, 18f, COLOR_BLACK, true).apply { gravity = Gravity.CENTER })
        addView(activity.label(message, 13f, WARM_MUTED).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        })
    }

    protected fun divider(): View = View(activity).apply {
        setBackgroundColor(WARM_BORDER)
        // A height of 1 is raw pixels, not dp.
        layoutParams = lp(-1, 1).apply { topMargin = dp(8); bottomMargin = dp(8) }
    }
}
