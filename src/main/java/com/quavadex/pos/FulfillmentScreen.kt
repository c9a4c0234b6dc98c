/*
 * Runs the fulfillment-weighing workspace: the left column takes a fulfillment code, and the right
 * column lists the loaded order's items with actions for the current one. Every action goes
 * through act, which drops overlapping taps with the busy flag, runs the flow call through
 * activity.background, writes the status line from the result and then calls render. render
 * rebuilds the whole right column from a fresh activity.flow snapshot, so this screen keeps no
 * order state of its own. Print results pass through track, so failed jobs end up in the
 * activity's failedPrints list for the top bar's reprint dialog.
 */
package com.quavadex.pos

import android.graphics.Color
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavadex.pos.domain.DeliveryMethod
import com.quavadex.pos.domain.PosOrderItem
import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus
import com.quavadex.pos.domain.SaleMode
import com.quavadex.pos.flow.PosFlowSnapshot
import com.quavadex.pos.flow.WeighingCompletion

/**
 * “履约称重”工作区：输入 / 扫描履约码（或订单看板转来）载入订单 → 按顺序处理当前商品（计件扫码或手动确认，
 * 称重商品进称重框，售罄，已完成的可重新处理）→ 全部完成后提交称重并打印标签或仅结算，补打失败标签，打印小票。
 *
 * 进度都在 MainActivity 的 FulfillmentStateMachine（[MainActivity.flow]）里，商品清单每次按 snapshot() 重画。
 */
class FulfillmentScreen(private val activity: MainActivity) {
    /**
     * Declared before root because root's initializer adds it to the layout; render empties and
     * refills it on every redraw.
     */
    private val resultContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Assigned inside leftColumn while root is being built, so both exist before init or any load
     * or act call uses them.
     */
    private lateinit var codeInput: EditText
    private lateinit var statusLabel: TextView
    /**
     * Set from the start of an act call until its callback runs; while it is set, further act
     * calls return silently and are not queued. The weigh dialog and the scan dialogs open without
     * checking it.
     */
    private var busy = false

    /**
     * The header row sits above a body that takes the remaining height: a fixed 360dp scrolling
     * left column and a scrolling result column with weight 1 that fills the rest of the width.
     */
    val root: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(18), activity.dp(10), activity.dp(16), activity.dp(10))
        setBackgroundColor(WARM_CANVAS)
        addView(activity.row(activity.label("履约称重", 20f, COLOR_BLACK, true),
            activity.label("扫履约码载入订单，逐件核验、称重后提交并打印标签", 13f, WARM_INK)))
        addView(LinearLayout(activity).apply {
            addView(ScrollView(activity).apply { addView(leftColumn()) }, lp(activity.dp(360), -1))
            addView(ScrollView(activity).apply { addView(resultContainer) },
                lp(0, -1, 1f).apply { marginStart = activity.dp(12) })
        }, lp(-1, 0, 1f, top = activity.dp(8)))
    }

    /**
     * Draws immediately so that a screen recreated by navigation shows whatever order the shared
     * flow already holds.
     */
    init {
        render()
    }

    private fun leftColumn(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(activity.card().apply {
            addView(activity.label("履约码", 12f, WARM_MUTED))
            codeInput = activity.input("履约码，如 FC7K2M9Q").apply { textSize = 20f }
            addView(codeInput, lp(-1, activity.dp(54), top = activity.dp(8)))
            addView(LinearLayout(activity).apply {
                // Sends the raw input text, and load trims it for display.
                addView(activity.button("载入订单", true) { load(codeInput.text.toString()) },
                    lp(0, activity.dp(44), 1f).apply { marginEnd = activity.dp(8) })
                addView(activity.button("扫码", false) {
                    // A scanned code goes straight into load, the same path as typed input.
                    activity.startBarcodeScan("扫描履约码", "扫码枪扫描订单履约码，或手动输入") { load(it) }
                }, lp(0, activity.dp(44), 1f))
            }, lp(-1, -2, top = activity.dp(10)))
        }, lp(-1, -2))
        statusLabel = activity.label("输入或扫描履约码载入线上订单。", 13f, COLOR_ORANGE, true).apply {
            setPadding(activity.dp(13), activity.dp(12), activity.dp(13), activity.dp(12))
            background = activity.rounded(Color.WHITE, 8, COLOR_ORANGE)
        }
        addView(statusLabel, lp(-1, -2, top = activity.dp(12)))
        addView(activity.card().apply {
            addView(activity.label("履约流程", 13f, COLOR_BLACK, true))
            listOf(
                "1. 输入或扫描履约码，载入订单",
                "2. 按顺序处理当前商品：计件扫条码或手动确认，称重商品点「称重」",
                "3. 全部完成后提交称重并打印标签（或仅结算），再打印小票",
            ).forEach { addView(activity.label(it, 12f, WARM_MUTED).apply { setPadding(0, activity.dp(5), 0, 0) }) }
        }, lp(-1, -2, top = activity.dp(12)))
    }

    /** 按履约码载入订单（输入、扫码或订单看板转来）；当班线上订单每单只计一次。 */
    fun load(code: String) {
        // Echoes the trimmed code into the input even when it came from the scanner or the orders
        // board.
        codeInput.setText(code.trim())
        // The success lambda runs only after the flow has accepted the order, so a failed load is
        // never counted toward the shift.
        act("载入订单", { activity.flow.loadOnlineOrder(code) }) { order ->
            activity.shiftStore.markOnlineOrderProcessedIfFirst(order.orderNo)
            // Refreshes the top-bar counters at once instead of waiting for the next orders-board
            // refresh.
            activity.updateShiftLabel()
            "已载入订单 #${order.orderNo}（${order.items.size} 项商品），请按顺序处理当前商品。"
        }
    }

    /** Runs [work] on a Thread unless another action runs; [done] gives the status line, then the list is redrawn. */
    private fun <T> act(what: String, work: () -> T, done: (T) -> String) {
        if (busy) return
        busy = true
        statusLabel.text = "正在$what…"
        // busy is cleared whether work succeeded or failed, and render runs in both cases, so the
        // list always shows the flow's state after the attempt.
        activity.background(work) { result ->
            busy = false
            // On failure, activity.fail reports the error on this screen's status line with the
            // action name as its prefix.
            result.onSuccess { statusLabel.text = done(it) }.onFailure { activity.fail(statusLabel, "${what}失败", it) }
            render()
        }
    }

    private fun render() {
        val snapshot = activity.flow.snapshot()
        resultContainer.removeAllViews()
        // With no order loaded, the placeholder card is added and render stops there. addView
        // returns Unit, so it can serve as the early-return value.
        val order = snapshot.order ?: return resultContainer.addView(activity.card().apply {
            gravity = Gravity.CENTER
            addView(activity.label("等待载入订单", 18f, COLOR_BLACK, true))
            addView(activity.label("载入后这里显示商品清单与每项的核验、称重状态。", 13f, WARM_MUTED))
        })
        resultContainer.addView(activity.card().apply {
            // A pickup order shows its pickup code and ignores the delivery method. The when must
            // cover every DeliveryMethod, so adding a method requires a new branch here.
            val delivery = if (order.isPickup) "自提 ${order.pickupCode.orEmpty()}" else when (order.deliveryMethod) {
                DeliveryMethod.NORMAL -> "普通配送"
                DeliveryMethod.FAST -> "急送"
                DeliveryMethod.HUOLALA -> "货拉拉"
            }
            addView(activity.label("订单 #${order.orderNo} · 履约码 ${order.fulfillmentCode} · $delivery", 17f, COLOR_BLACK, true))
            // currentPendingItem() serves a reopened item first; the snapshot's id doesn't.
            val currentId = activity.flow.currentPendingItem()?.id
            order.items.forEach { addView(itemRow(it, snapshot, currentId), lp(-1, -2, top = activity.dp(8))) }
        })
        // The completion card depends on the snapshot's pending id, not on currentPendingItem(),
        // so it appears only when the snapshot has no pending item.
        if (snapshot.currentPendingItemId == null) resultContainer.addView(completionCard(snapshot), lp(-1, -2, top = activity.dp(12)))
    }

    private fun itemRow(item: PosOrderItem, snapshot: PosFlowSnapshot, currentId: String?): LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Compares against the id from currentPendingItem(), so a reopened item is highlighted as
        // current even though the snapshot does not name it.
        val current = item.id == currentId
        setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8))
        background = activity.rounded(if (current) PALE_ORANGE else WARM_SURFACE, 6)
        // The latest weigh result wins. If an item was weighed at 480 g and then at 512 g, the row
        // shows 512 g.
        val weighed = snapshot.weighResults.lastOrNull { it.orderItemId == item.id }
        // Out-of-stock is checked first, so it hides any piece or weight progress the item already
        // has.
        val state = when {
            item.id in snapshot.outOfStockItemIds -> "售罄"
            // For example, 2 of 3 scanned shows "已核验 2/3". An item with no count yet shows 0, and
            // " · 完成" is added only once the item is in verifiedPieceItemIds.
            item.saleMode == SaleMode.PIECE -> "已核验 ${snapshot.verifiedPieceCounts[item.id] ?: 0}/${item.expectedQuantity}" +
                if (item.id in snapshot.verifiedPieceItemIds) " · 完成" else ""
            else -> (weighed?.let { "已称重 ${it.netWeightGram} g" } ?: "未称重") +
                if (item.id in snapshot.confirmedWeightItemIds) " · 已确认" else ""
        }
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(activity.label((if (current) "▶ 当前 · " else "") + item.productName, 15f, COLOR_BLACK, true))
            addView(activity.label("${item.skuName} · ${if (item.saleMode == SaleMode.PIECE) "计件 ×${item.expectedQuantity}" else
                "称重 预估 ${item.expectedWeightGram ?: "—"} g"} · $state", 12f, WARM_INK))
        }, lp(0, -2, 1f))
        val flow = activity.flow
        val actions = when {
            // A finished item that is not current gets only 重新处理, any other non-current item gets
            // no buttons, and the current item gets piece or weigh actions plus 售罄. 称重 calls
            // showWeighDialog with render as its callback instead of going through act, so busy
            // does not gate it.
            !current && item.id in snapshot.verifiedPieceItemIds + snapshot.confirmedWeightItemIds -> listOf(
                "重新处理" to { act("重新处理", { flow.reopenItemForReprocess(item.id) }) { "${it.productName} 已重新打开，请重新处理。" } },
            )
            !current -> emptyList()
            item.saleMode == SaleMode.PIECE -> listOf(
                "扫码核验" to { scanPiece(item) },
                "手动确认" to { act("手动确认", { flow.confirmPieceItemManually(item.id) }) { "${item.productName} 已手动确认一件。" } },
            )
            else -> listOf("称重" to { activity.showWeighDialog(item) { render() } })
        } + if (current) listOf("售罄" to { act("标记售罄", { flow.markItemOutOfStock(item.id) }) { "${item.productName} 已标记售罄。" } }) else emptyList()
        // The flag passed to button is chosen by comparing titles, so renaming 售罄 or 重新处理 above
        // also changes which flag that button gets.
        actions.forEach { (title, onClick) -> addView(activity.button(title, title != "售罄" && title != "重新处理", onClick), lp(-2, activity.dp(40)).apply { marginStart = activity.dp(6) }) }
    }

    /**
     * Opens the scan dialog, then verifies the code through act. A false result is treated as a
     * success: the status line says the code did not match and nothing is counted.
     */
    private fun scanPiece(item: PosOrderItem) {
        activity.startBarcodeScan("扫描商品条码", "扫码枪扫描「${item.productName}」的条码，或手动输入") { code ->
            act("条码核验", { activity.flow.verifyPieceItem(item.id, code) }) { matched ->
                if (matched) "条码 $code 核验通过：${item.productName}。" else "条码 $code 与「${item.productName}」不符，未计数。"
            }
        }
    }

    /**
     * Shown once no item is pending. It displays the backend settlement if one exists, every print
     * job so far, and the four submit and print actions.
     */
    private fun completionCard(snapshot: PosFlowSnapshot): LinearLayout = activity.card().apply {
        addView(activity.label("全部商品已处理", 16f, COLOR_GREEN, true))
        val settlement = snapshot.settlement
        if (settlement == null) {
            addView(activity.label("称重尚未提交后台结算。", 13f, WARM_MUTED))
        } else {
            // Maps item ids to product names for the settlement lines; a settlement item whose id
            // is not in the order shows the raw id.
            val names = snapshot.order?.items.orEmpty().associate { it.id to it.productName }
            addView(activity.label("后台结算：差价 ${settlement.diffType} ${yuan(settlement.diffAmountCent)} · ${settlement.adjustmentStatus}" +
                " · 实付 ${settlement.actualPayableAmountCent?.let(::yuan) ?: "—"}", 14f, COLOR_ORANGE, true))
            settlement.items.forEach {
                addView(activity.label("${names[it.orderItemId] ?: it.orderItemId}：实重 ${it.actualWeightGram ?: "—"} g · " +
                    "金额 ${it.actualAmountCent?.let(::yuan) ?: "—"}", 13f, WARM_INK))
            }
        }
        // A job without an orderItemId is listed as a receipt; every status other than PRINTED is
        // drawn in red.
        snapshot.printJobs.forEach {
            addView(activity.label("${if (it.orderItemId == null) "小票" else "标签 · ${it.productName}"} · ${it.message}", 12f,
                if (it.status == PrintStatus.PRINTED) WARM_MUTED else COLOR_RED))
        }
        val flow = activity.flow
        // Only the first title starts with 提交, so it alone gets the true flag; 仅结算 does not.
        listOf(
            "提交称重并打印标签" to { act("提交称重", flow::submitWeighingAndPrintLabels, ::submitted) },
            "仅结算" to { act("提交结算", flow::submitWeighingSettledOnly, ::submitted) },
            "补打失败标签" to {
                // Each returned job goes through track, so labels that now print leave
                // failedPrints. For example, 3 jobs with 2 printed gives "已补打 2/3".
                act("补打标签", { flow.reprintFailedLabels() }) { jobs ->
                    jobs.forEach(::track)
                    if (jobs.isEmpty()) "没有打印失败的标签。" else "已补打 ${jobs.count { it.status == PrintStatus.PRINTED }}/${jobs.size} 张标签。"
                }
            },
            "打印小票" to {
                // A failed receipt is tracked into failedPrints, which is why the message points
                // to the top bar's 补打小票.
                act("打印小票", flow::printReceipt) { job ->
                    track(job)
                    if (job.status == PrintStatus.PRINTED) "小票已打印：${job.message}" else "小票打印失败：${job.message}；可用顶部「补打小票」重试。"
                }
            },
        ).forEach { (title, onClick) -> addView(activity.button(title, title.startsWith("提交"), onClick), lp(-1, activity.dp(44), top = activity.dp(8))) }
    }

    /**
     * Shared by both submit buttons. It tracks every label job, refreshes the orders board without
     * a toast, and adds "（仅结算）" when no label jobs came back.
     */
    private fun submitted(completion: WeighingCompletion): String {
        completion.labelJobs.forEach(::track)
        activity.refreshOrdersInBackground(false)
        val printed = completion.labelJobs.count { it.status == PrintStatus.PRINTED }
        return "称重已提交：${completion.backendMessage}" +
            if (completion.labelJobs.isEmpty()) "（仅结算）" else "；标签 $printed/${completion.labelJobs.size} 张已打印。"
    }

    /** Failed labels and receipts go to the top bar's 补打小票; printed ones leave it. */
    private fun track(job: PrintJob) {
        // A printed job is removed by id; any other status is handed to rememberFailedPrint, which
        // keeps one entry per id and at most ten.
        if (job.status == PrintStatus.PRINTED) activity.failedPrints.removeAll { it.id == job.id } else activity.rememberFailedPrint(job)
    }

}
