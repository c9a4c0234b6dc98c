/*
 * Shows supplier arrival sheets in a side list and the selected sheet's lines and totals in the
 * pane, with a button that confirms arrival. load fetches the sheets through call, and render
 * picks a selection and rebuilds both sides. confirm stores the gateway's result for each sheet
 * before reloading, so the detail can show the receive time and the linked order count.
 */
package com.quavadex.pos

import android.view.Gravity
import android.widget.LinearLayout
import com.quavadex.pos.domain.ArrivalConfirmResult
import com.quavadex.pos.domain.ArrivalSheet

/**
 * “到货”工作区：供应商到货单列表 → 核对明细行与合计 → 确认到货，显示收货时间与关联订单数。
 */
class ArrivalScreen(activity: MainActivity) : PaneScreen(activity, "供应商到货", "核对供应商到货单的明细与合计，确认到货") {
    private val list = column()
    /**
     * Replaced as a whole on each load.
     */
    private var sheets = emptyList<ArrivalSheet>()
    private var selectedId: Long? = null
    /** 本次确认到货的结果，按到货单。 */
    private val confirmed = mutableMapOf<Long, ArrivalConfirmResult>()

    init {
        side.addView(status)
        side.addView(activity.button("刷新", false) { load() }, lp(-1, dp(40), top = dp(10)))
        side.addView(list, lp(-1, -2, top = dp(10)))
        load()
    }

    /** 重新加载到货单；[done] 是上一步操作的结果，加载后留在状态行。 */
    private fun load(done: String? = null) {
        call("加载到货单", { activity.adapters.gateway.fetchArrivalSheets() }) {
            sheets = it
            render()
            status.text = done ?: "共 ${it.size} 张到货单，点选核对明细。"
        }
    }

    private fun render() {
        // When the selected sheet is gone, or nothing has been selected yet, the first sheet is
        // selected. An empty list leaves null, and the pane shows the placeholder.
        if (sheets.none { it.id == selectedId }) selectedId = sheets.firstOrNull()?.id
        list.removeAllViews()
        sheets.forEach { s ->
            list.addView(activity.card().apply {
                if (s.id == selectedId) background = activity.rounded(PALE_ORANGE, 10, COLOR_ORANGE)
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(activity.label("${s.batchNo} · ${s.roundText}", 15f, COLOR_BLACK, true), lp(0, -2, 1f))
                    addView(badge(s.statusText, COLOR_ORANGE, PALE_ORANGE))
                })
                addView(activity.label("${s.supplierName} · 送达 ${time(s.deliveredAt)}", 12f, WARM_INK))
                // Selecting re-renders from the loaded list without fetching.
                setOnClickListener {
                    selectedId = s.id
                    render()
                }
            }, lp(-1, -2).apply { bottomMargin = dp(8) })
        }
        pane.removeAllViews()
        val sheet = sheets.firstOrNull { it.id == selectedId }
        pane.addView(if (sheet == null) placeholder("暂无到货单", "供应商送达后，这里显示到货单的明细与合计。") else detail(sheet))
    }

    private fun detail(s: ArrivalSheet): LinearLayout = activity.card().apply {
        setPadding(dp(18), dp(16), dp(18), dp(16))
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(activity.label("到货单 ${s.batchNo}", 17f, COLOR_BLACK, true), lp(0, -2, 1f))
            addView(badge(s.statusText, COLOR_ORANGE, PALE_ORANGE))
        })
        addView(divider())
        addView(info("供应商", s.supplierName))
        addView(info("班次", s.roundText))
        addView(info("送达时间", time(s.deliveredAt)))
        addView(info("关联订单", "${s.orderCount} 单"))
        // The header row uses the same lineRow builder as the item rows, so its columns line up
        // with theirs.
        addView(lineRow("商品", "规格", "数量", "供货价", WARM_MUTED).apply { background = activity.rounded(WARM_SURFACE, 6) }, lp(-1, -2, top = dp(8)))
        s.lines.forEach { addView(lineRow(it.productName, it.skuName, "×${it.quantity}", "¥${it.supplyPriceText}", COLOR_BLACK)) }
        addView(divider())
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(activity.label("共 ${s.goodsCount} 件 · 关联 ${s.orderCount} 单", 13f, WARM_INK), lp(0, -2, 1f))
            addView(activity.label("供货合计 ¥${s.supplyTotalText}", 18f, COLOR_ORANGE, true))
        })
        // Only sheets confirmed while this screen lives have an entry here. A failed confirm also
        // shows here, as 确认未成功.
        confirmed[s.id]?.let {
            addView(info("收货时间", time(it.receivedAt)))
            addView(info("确认结果", "${if (it.ok) "已确认到货" else "确认未成功"} · 关联 ${it.orderCount} 单"))
        }
        // The button appears on every sheet, whatever its status or earlier result.
        addView(activity.button("确认到货", true) { confirm(s) }, lp(-1, dp(46), top = dp(12)))
    }

    /**
     * The name column takes the leftover width, while spec, quantity and price have fixed widths
     * of 110, 60 and 76dp.
     */
    private fun lineRow(name: String, sku: String, quantity: String, price: String, color: Int): LinearLayout = LinearLayout(activity).apply {
        setPadding(dp(10), dp(7), dp(10), dp(7))
        addView(activity.label(name, 14f, color), lp(0, -2, 1f))
        addView(activity.label(sku, 13f, WARM_MUTED), lp(dp(110), -2))
        addView(activity.label(quantity, 13f, color), lp(dp(60), -2))
        addView(activity.label(price, 13f, color).apply { gravity = Gravity.END }, lp(dp(76), -2))
    }

    private fun confirm(s: ArrivalSheet) {
        call("确认到货", { activity.adapters.gateway.confirmArrivalSheet(s.id) }) {
            // Stored before load so that the reloaded detail for this sheet can read it.
            confirmed[s.id] = it
            // Confirming arrival can change orders, so the order board is refreshed as well.
            activity.refreshOrdersInBackground(false)
            load(if (it.ok) "到货单 ${s.batchNo} 已确认到货：收货时间 ${time(it.receivedAt)}，关联 ${it.orderCount} 单。" else "到货单 ${s.batchNo} 确认未成功。")
        }
    }
}
