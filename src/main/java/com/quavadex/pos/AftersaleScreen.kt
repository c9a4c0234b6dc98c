/*
 * Lists after-sale tickets for one status filter, with a chip per status showing its count, and
 * shows a detail card with the actions that the ticket's type and status allow. load fetches a
 * page through call, and render then rebuilds the chips, the ticket list and the detail pane from
 * that page. Picking a chip changes filter and reloads, while picking a ticket only changes
 * selectedId and re-renders. Every action goes through act, which refreshes the order board and
 * reloads the page, keeping the outcome on the status line.
 */
package com.quavadex.pos

import android.graphics.Color
import android.text.util.Linkify
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.quavadex.pos.device.FulfillmentGateway
import com.quavadex.pos.domain.AftersaleTicket
import com.quavadex.pos.domain.AftersaleTicketPage
import com.quavadex.pos.domain.CancelRequestReviewResult

/**
 * “售后”工作区：按状态筛选售后工单（带各状态计数）→ 查看详情（原因、描述、凭证、商品、金额）→ 同意 / 拒绝；
 * 退货退款的取件可重新呼叫骑手或取消，退货送达门店后验收通过或不通过。
 */
class AftersaleScreen(activity: MainActivity) : PaneScreen(activity, "售后工单", "审核售后申请，跟进退货取件，验收退回的商品") {
    /**
     * Each pair is a status key sent to fetchAftersales and its chip label; the null key means all
     * statuses. The order must match the counts list built in render, because the two lists are
     * zipped.
     */
    private val filters = listOf(null to "全部", "PENDING" to "待审核", "APPROVED" to "已同意",
        "WAREHOUSE_CONFIRMED" to "已验收", "REFUNDED" to "已退款", "REJECTED" to "已拒绝")
    private var filter: String? = null
    /**
     * Kept across filter changes, so the detail pane only reappears when the selected ticket is
     * also in the newly loaded page.
     */
    private var selectedId: Long? = null
    private var page = AftersaleTicketPage(emptyList())
    private val chips = column()
    private val list = column()

    init {
        side.addView(status)
        side.addView(chips, lp(-1, -2, top = dp(10)))
        side.addView(list, lp(-1, -2, top = dp(6)))
        load()
    }

    /** 按当前筛选重新加载；[done] 是上一步操作的结果，加载后留在状态行。 */
    private fun load(done: String? = null) {
        call("加载售后工单", { activity.adapters.gateway.fetchAftersales(filter) }) {
            page = it
            render()
            // The label lookup always finds a pair because filter is only ever set from filters. A
            // result message passed as done replaces the count text.
            status.text = done ?: "${filters.first { f -> f.first == filter }.second}：${it.items.size} 张工单，点选查看详情。"
        }
    }

    private fun render() {
        // The first count is the sum of the five status counts, for the 全部 chip; the rest follow
        // the order of filters.
        val counts = listOf(page.pending + page.approved + page.warehouseConfirmed + page.refunded + page.rejected,
            page.pending, page.approved, page.warehouseConfirmed, page.refunded, page.rejected)
        chips.removeAllViews()
        // Six chips in rows of three give two rows. Each chip has weight 1, so the chips in a row
        // share its width equally.
        filters.zip(counts).chunked(3).forEach { line ->
            chips.addView(LinearLayout(activity).apply {
                line.forEach { (f, count) ->
                    val on = f.first == filter
                    addView(activity.label("${f.second} $count", 13f, if (on) COLOR_ORANGE else WARM_INK, on).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, dp(8), 0, dp(8))
                        background = activity.rounded(if (on) PALE_ORANGE else Color.WHITE, 14, if (on) COLOR_ORANGE else WARM_BORDER)
                        // A new filter needs a fresh page from the gateway, unlike selecting a
                        // ticket.
                        setOnClickListener {
                            filter = f.first
                            load()
                        }
                    }, lp(0, -2, 1f).apply { setMargins(0, 0, dp(6), dp(6)) })
                }
            })
        }
        list.removeAllViews()
        if (page.items.isEmpty()) list.addView(activity.label("该状态下没有售后工单。", 13f, WARM_MUTED))
        page.items.forEach { t ->
            list.addView(activity.card().apply {
                if (t.id == selectedId) background = activity.rounded(PALE_ORANGE, 10, COLOR_ORANGE)
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(activity.label("工单 ${t.id}", 15f, COLOR_BLACK, true), lp(0, -2, 1f))
                    addView(badge(t.statusText, COLOR_ORANGE, PALE_ORANGE))
                })
                addView(activity.label("${t.typeText} · #${t.orderNo} · ${yuan(t.amountCent)}", 12f, WARM_INK))
                addView(activity.label(t.reason ?: "—", 12f, WARM_MUTED))
                // Selection needs no network call: render rebuilds everything from the page
                // already loaded.
                setOnClickListener {
                    selectedId = t.id
                    render()
                }
            }, lp(-1, -2).apply { bottomMargin = dp(8) })
        }
        // The detail pane is rebuilt on every render. When the selected id is null or not in this
        // page, the pane shows the placeholder.
        pane.removeAllViews()
        val ticket = page.items.firstOrNull { it.id == selectedId }
        pane.addView(if (ticket == null) placeholder("选择工单", "点选左侧工单，查看原因、凭证、商品与金额并处理。") else detail(ticket))
    }

    private fun detail(t: AftersaleTicket): LinearLayout = activity.card().apply {
        setPadding(dp(18), dp(16), dp(18), dp(16))
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(activity.label("售后工单 #${t.id}", 17f, COLOR_BLACK, true), lp(0, -2, 1f))
            addView(badge(t.typeText, WARM_INK, WARM_SURFACE))
            addView(badge(t.statusText, COLOR_ORANGE, PALE_ORANGE))
        })
        addView(divider())
        addView(info("订单号", "#${t.orderNo}" + (t.takeoutLabel?.let { " · $it" } ?: "")))
        addView(info("买家", t.nickname ?: "—"))
        addView(info("申请时间", time(t.createdAt)))
        addView(info("原因", t.reason ?: "—"))
        addView(info("描述", t.description ?: "—"))
        addView(activity.label("凭证图片", 12f, WARM_MUTED), lp(-1, -2, top = dp(6)))
        if (t.evidenceImages.isEmpty()) addView(activity.label("买家未上传凭证图片", 12f, WARM_MUTED))
        t.evidenceImages.forEach { addView(image(it)) }
        addView(activity.label("商品", 12f, WARM_MUTED), lp(-1, -2, top = dp(8)))
        // When there are no product lines, a single line built from productName (or 商品) and qty
        // takes their place.
        if (t.products.isEmpty()) addView(activity.label("${t.productName ?: "商品"} ×${t.qty}", 14f, COLOR_BLACK))
        t.products.forEach { p ->
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(image(p.imageUrl))
                addView(activity.label(p.line, 14f, COLOR_BLACK).apply { setPadding(dp(10), 0, 0, 0) })
            }, lp(-1, -2, top = dp(4)))
        }
        t.refundItemsText?.let { addView(info("退款明细", it)) }
        addView(divider())
        addView(info("售后金额", yuan(t.amountCent)))
        addView(info("已退金额", yuan(t.refundAmountCent)))
        addView(info("订单金额", "实付 ${yuan(t.orderPaidCent)} · 应付 ${yuan(t.orderPayableCent)} · 累计已退 ${yuan(t.orderRefundCent)}"))
        t.rejectReason?.let { addView(info("拒绝原因", it)) }
        t.pickupStatusText?.let { addView(info("退货取件", it)) }
        // Only an approved return-and-refund ticket has a return pickup to follow up.
        val returning = t.type == "RETURN_REFUND" && t.status == "APPROVED"
        // The branches are checked in order: a pending ticket gets review buttons; an approved
        // return whose pickup is not yet delivered gets recall or cancel; once it is delivered, it
        // gets the inspection note and inspection buttons. Any other ticket gets no buttons.
        when {
            t.status == "PENDING" -> addView(actions(
                activity.button("同意", true) { act("审核") { reviewAftersale(t.id, true) } },
                activity.button("拒绝", false) { act("审核") { reviewAftersale(t.id, false) } },
            ))
            returning && !t.pickupDelivered -> addView(actions(
                activity.button("重新呼叫骑手", true) { act("呼叫骑手") { recallReturnPickup(t.id) } },
                activity.button("取消取件", false) { act("取消取件") { cancelReturnPickup(t.id) } },
            ))
            returning -> {
                // The note is read when a button is tapped, so the same text is sent with either
                // pass or fail.
                val reasonInput = activity.input("验收说明（不通过时填写原因）")
                addView(reasonInput, lp(-1, -2, top = dp(10)))
                addView(actions(
                    activity.button("验收通过", true) { act("验收") { verifyReturnPickup(t.id, true, reasonInput.text.toString()) } },
                    activity.button("验收不通过", false) { act("验收") { verifyReturnPickup(t.id, false, reasonInput.text.toString()) } },
                ))
            }
        }
    }

    private fun actions(vararg buttons: TextView): LinearLayout = LinearLayout(activity).apply {
        setPadding(0, dp(10), 0, 0)
        // Each button takes equal weight and a fixed 44dp height, with an 8dp gap after it.
        buttons.forEach { addView(it, lp(0, dp(44), 1f).apply { marginEnd = dp(8) }) }
    }

    /** 图片：有地址显示为链接，没有则显示占位。 */
    private fun image(url: String): TextView = if (url.isBlank()) {
        // A blank url gets a 48dp square placeholder instead of a link.
        activity.label("图片", 11f, WARM_MUTED).apply {
            gravity = Gravity.CENTER
            background = activity.rounded(WARM_SURFACE, 6, WARM_BORDER)
            layoutParams = lp(dp(48), dp(48))
        }
    } else {
        activity.label(url, 12f, COLOR_ORANGE).apply {
            Linkify.addLinks(this, Linkify.WEB_URLS)
            setLinkTextColor(COLOR_ORANGE)
        }
    }

    /** 工单操作：完成后刷新订单看板与本页，结果留在状态行。 */
    private fun act(what: String, work: FulfillmentGateway.() -> CancelRequestReviewResult) {
        // work is called with the gateway as its receiver, so callers write gateway calls such as
        // reviewAftersale(t.id, true) directly.
        call(what, { activity.adapters.gateway.work() }) {
            activity.refreshOrdersInBackground(false)
            // On success the gateway's message stays on the status line; otherwise the message is
            // prefixed with the action name and 未成功.
            load(if (it.success) it.message else "${what}未成功：${it.message}")
        }
    }
}
