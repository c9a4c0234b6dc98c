/*
 * Runs the weighing dialog for one order item. showWeighDialog creates the views and a set of Ref
 * boxes (open, busy, weighedNet, tareSource) that two parts share: onDialogShown, which attaches
 * the button actions, and runDialogUpdate, which polls the scale. Each polling round reads on a
 * new thread unless busy is set, then on the UI thread schedules the next round and updates the
 * live weight and which buttons are enabled. Actions go through act, which allows one at a time
 * and drops results once the dismiss listener has cleared open.
 */
package com.quavadex.pos

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.quavadex.pos.domain.PosOrderItem
import com.quavadex.pos.domain.TareSource
import java.util.Locale
import kotlin.jvm.internal.Ref

/** 称重框提供的皮重来源；MANUAL 需单独的审计流程，不在这里提供。 */
private val TARE_SOURCES = listOf(
    TareSource.SCALE to "秤上皮重",
    TareSource.PRESET_SKU to "商品预设皮重",
    TareSource.PRESET_PACKAGE to "包装预设皮重",
    TareSource.PRESET_BASKET to "周转筐预设皮重",
)

/** 实时重量两次读秤之间的间隔。 */
private const val LIVE_WEIGHT_GAP_MS = 300L

/**
 * Locale.ROOT keeps the dot as the decimal separator, so 1234 g gives "1.234 kg".
 */
private fun kg(gram: Long): String = String.format(Locale.ROOT, "%.3f kg", gram / 1000.0)

/**
 * 称重框：当前 WEIGHT 商品的 AI 识别 / 人工确认、AI 学习、去皮、称重（选皮重来源）、确认与单件提前提交。
 * 框打开期间 DialogUpdateRunnable 反复刷新实时重量；关闭后调用 [onClosed]。
 */
internal fun MainActivity.showWeighDialog(item: PosOrderItem, onClosed: () -> Unit) {
    // These buttons start with empty handlers; onDialogShown sets the real listeners on them.
    val confirm = button("确认称重", true) {}
    val weigh = button("称重", false) {}
    val tare = button("去皮", false) {}
    val recognize = button("AI 识别", false) {}
    val human = button("人工确认", false) {}
    val live = label("正在读秤…", 22f, COLOR_BLACK, true)
    val stability = label("", 13f, WARM_MUTED)
    val status = label("", 13f, COLOR_ORANGE)
    // Stays true until the dialog is dismissed; polling and act both check it before touching the
    // views.
    val open = Ref.BooleanRef().apply { element = true }
    val busy = Ref.BooleanRef()
    // A reopened item keeps its weighing, so confirming can pass again without weighing anew.
    val weighedNet = Ref.LongRef().apply {
        // -1 marks an item that has not been weighed yet; the latest stored result for this item
        // wins.
        element = flow.snapshot().weighResults.lastOrNull { it.orderItemId == item.id }?.netWeightGram ?: -1L
    }
    val tareSource = Ref.ObjectRef<TareSource>().apply { element = TareSource.SCALE }
    // A missing expected weight shows as a dash.
    val limits = "订单预估 ${item.expectedWeightGram?.let(::kg) ?: "—"} · 预设皮重 ${item.presetTareGram} g"
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(8))
        addView(live)
        addView(stability, lp(-1, -2, top = dp(4)))
        addView(RadioGroup(this@showWeighDialog).apply {
            orientation = RadioGroup.HORIZONTAL
            addView(label("皮重来源", 13f, WARM_INK))
            TARE_SOURCES.forEach { (source, name) ->
                addView(RadioButton(this@showWeighDialog).apply {
                    text = name
                    // Generated ids let the RadioGroup keep only one button checked; the label
                    // inside the group is an ordinary child.
                    id = View.generateViewId()
                    isChecked = source == tareSource.element
                    // weigh reads this box when pressed, and polling uses it to choose the tare it
                    // displays.
                    setOnClickListener { tareSource.element = source }
                })
            }
        }, lp(-1, -2, top = dp(6)))
        listOf(listOf(recognize, human), listOf(tare, weigh, confirm)).forEach { buttons ->
            addView(LinearLayout(this@showWeighDialog).apply {
                buttons.forEach { addView(it, lp(0, dp(44), 1f).apply { marginEnd = dp(6) }) }
            }, lp(-1, -2, top = dp(10)))
        }
        addView(status, lp(-1, -2, top = dp(10)))
    }
    // The dialog buttons get null listeners here because getButton returns them only after show.
    // Replacing their click listeners at that point keeps the dialog open when they are pressed.
    val dialog = AlertDialog.Builder(this).setTitle("称重 · ${item.productName}").setView(body)
        .setNeutralButton("AI 学习", null).setPositiveButton("提前提交本件", null).setNegativeButton("关闭", null).create()
    dialog.setOnShowListener(DialogShowListener(
        dialog, this, confirm, weigh, tare, recognize, human, item.id, open, busy, live, stability,
        "${item.productName}（${item.skuName}）", limits, weighedNet, tareSource, status,
    ))
    // Clearing open stops the polling loop and causes pending action results to be ignored.
    dialog.setOnDismissListener {
        open.element = false
        onClosed()
    }
    dialog.show()
    // The first DialogUpdateRunnable is posted to the live view's queue, with the same arguments
    // runDialogUpdate passes when it posts the next one.
    live.post(DialogUpdateRunnable(this, item.id, open, confirm, busy, weighedNet, tareSource, limits, live, stability, weigh, tare, status, "读秤失败"))
}

/**
 * Only the four listed sources can be selected, so first always finds a match.
 */
private fun tareName(source: TareSource): String = TARE_SOURCES.first { it.first == source }.second

/**
 * Disabled buttons are also dimmed to 40% opacity.
 */
private fun Button.enable(on: Boolean) {
    isEnabled = on
    alpha = if (on) 1f else 0.4f
}

/**
 * 称重框显示后接上按钮：[confirm] 确认称重、[weigh] 称重、[tare] 去皮、[recognize] AI 识别、[human] 人工确认，
 * 框自带的中性键 AI 学习、确认键 提前提交本件。[itemId] 是订单项 ID，[product] 商品名，[limits] 预估重量与预设皮重；
 * [open] 框仍打开，[busy] 有操作在进行（实时读秤这时让开），[weighedNet] 本件已称净重（-1 未称），
 * [tareSource] 选中的皮重来源（TareSource），[live]/[stability] 实时重量与稳定状态，[status] 状态行。
 */
internal fun MainActivity.Companion.onDialogShown(
    dialog: AlertDialog, activity: MainActivity, confirm: Button, weigh: Button, tare: Button, recognize: Button,
    human: Button, itemId: String, open: Ref.BooleanRef, busy: Ref.BooleanRef, live: TextView, stability: TextView,
    product: String, limits: String, weighedNet: Ref.LongRef, tareSource: Ref.ObjectRef<TareSource>, status: TextView,
    di: DialogInterface,
) {
    val flow = activity.flow
    // A press while busy is ignored, and busy also makes polling skip its reads. busy is cleared
    // before the open check, so an action that finishes after the dialog closes still releases it.
    fun <T> act(what: String, work: () -> T, done: (T) -> Unit) {
        if (busy.element) return
        busy.element = true
        status.text = "正在$what…"
        activity.background(work) { result ->
            busy.element = false
            if (!open.element) return@background
            result.onSuccess(done).onFailure { activity.fail(status, "${what}失败", it) }
        }
    }
    status.text = "$product · $limits：先 AI 识别或人工确认商品，再去皮、称重并确认。"
    recognize.setOnClickListener {
        act("AI 识别", { flow.recognizeWeightItem(itemId) }) { candidates ->
            status.text = "AI 返回 ${candidates.size} 个候选，请选择。"
            // Each candidate shows its confidence as a truncated whole percent, so 0.876 shows as
            // 87%. The chosen candidate is sent through a second act.
            AlertDialog.Builder(activity).setTitle("选择 AI 候选 · $product")
                .setItems(candidates.map { "${it.displayName} · ${(it.confidence * 100).toInt()}%" }.toTypedArray()) { _, which ->
                    act("选择候选", { flow.selectAiCandidate(itemId, candidates[which]) }) {
                        status.text = "已选 AI 候选 ${candidates[which].displayName}，可以称重。"
                    }
                }.show()
        }
    }
    human.setOnClickListener {
        act("人工确认", { flow.confirmExpectedWeightItem(itemId, null) }) { status.text = "收银员已确认为订单商品 $product，可以称重。" }
    }
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
        act("AI 学习", { flow.learnExpectedWeightItem(itemId) }) { status.text = "已为 ${it.displayName} 追加学习样本（PLU ${it.plu}）。" }
    }
    // Taring calls the scale adapter directly rather than going through flow.
    tare.setOnClickListener { act("去皮", { activity.adapters.electronicScaleAdapter.tare() }) { status.text = "去皮完成：皮重 $it g。" } }
    weigh.setOnClickListener {
        // The source is captured when the button is pressed, so the message names the tare that
        // was deducted even if the radio selection changes meanwhile.
        val source = tareSource.element
        act("称重", { flow.weighSelectedItem(itemId, source) }) {
            weighedNet.element = it.netWeightGram
            // An unstable result keeps confirm disabled; the next polling round re-evaluates it
            // against the live reading.
            confirm.enable(it.stable)
            status.text = "称重完成：毛重 ${kg(it.grossWeightGram)} − ${tareName(source)} ${kg(it.tareWeightGram)}" +
                " = 净重 ${kg(it.netWeightGram)}，请确认。"
        }
    }
    // Dismissing triggers the dismiss listener, which clears open and calls onClosed.
    confirm.setOnClickListener { act("确认称重", { flow.confirmWeighedItem(itemId) }) { di.dismiss() } }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // false means the item had already been submitted, so nothing was sent again.
        act("提前提交", { flow.submitWeighResultEarly(itemId) }) { sent ->
            status.text = if (sent) "本件称重已提前提交后台。" else "本件称重已提交过，未重复提交。"
        }
    }
}

/**
 * 实时重量：在后台线程读秤，回到界面在 [live] 显示毛重、皮重（按 [tareSource] 选中的皮重来源，预设皮重取订单项 [itemId] 的）、
 * 净重，在 [stability] 显示稳定状态与 [limits]；读数稳定且本件已称重（[weighedNet] ≥ 0）才能确认称重（[confirm]），
 * 有读数才能称重（[weigh]）、去皮（[tare]）。读失败显示 [readFailure] 与原因，秤由有读数变为无读数时也写到状态行 [status]。
 * 框打开（[open]）期间每轮结束隔 LIVE_WEIGHT_GAP_MS 再投递一次；有操作进行（[busy]）时这一轮不读秤。
 */
internal fun MainActivity.Companion.runDialogUpdate(
    activity: MainActivity, itemId: String, open: Ref.BooleanRef, confirm: Button, busy: Ref.BooleanRef,
    weighedNet: Ref.LongRef,
    tareSource: Ref.ObjectRef<TareSource>, limits: String, live: TextView, stability: TextView, weigh: Button, tare: Button,
    status: TextView, readFailure: String,
) {
    if (!open.element) return
    Thread {
        // A busy round skips the read and leaves result null, but it still schedules the next
        // round.
        val result = if (busy.element) null else runCatching { activity.adapters.electronicScaleAdapter.readWeight() }
        // The preset tare comes from the current order snapshot and is 0 when the item is not
        // found.
        val presetTareGram = activity.flow.snapshot().order?.items?.firstOrNull { it.id == itemId }?.presetTareGram ?: 0L
        activity.runOnUiThread {
            // Checked again because the dialog can close while the read is running.
            if (!open.element) return@runOnUiThread
            // Because the next round is scheduled before this update, polling continues even when
            // this round shows nothing. The gap starts here, so rounds are spaced by read time
            // plus the 300 ms interval.
            live.postDelayed(
                DialogUpdateRunnable(activity, itemId, open, confirm, busy, weighedNet, tareSource, limits, live, stability, weigh, tare,
                    status, readFailure),
                LIVE_WEIGHT_GAP_MS,
            )
            if (result == null) return@runOnUiThread
            val reading = result.getOrNull()
            // Weighing and taring are enabled only while the previous round had a reading.
            val lost = reading == null && weigh.isEnabled
            if (reading == null) {
                live.text = "毛重 —   皮重 —   净重 —"
                stability.text = "× $readFailure：${result.exceptionOrNull()?.message} · $limits"
                // The status line is taken only when the scale drops out, so it keeps the actions' results.
                if (lost) status.text = "$readFailure：${result.exceptionOrNull()?.message}"
            } else {
                // The tare shown is the one weighing will deduct with the chosen source.
                val source = tareSource.element
                // With a preset source, a gross of 1500 g and a preset tare of 200 g show a net of
                // 1.300 kg; SCALE uses the reading's own tare instead.
                val tareGram = if (source == TareSource.SCALE) reading.tareWeightGram else presetTareGram
                live.text = "毛重 ${kg(reading.grossWeightGram)}   皮重 ${kg(tareGram)}   净重 ${kg(reading.grossWeightGram - tareGram)}"
                stability.text = (if (reading.stable) "● 重量稳定" else "○ 重量未稳定，请等待") + " · $limits"
            }
            stability.setTextColor(if (reading?.stable == true) COLOR_GREEN else COLOR_RED)
            // Confirm needs both a stable reading and a stored weighing; a failed read disables
            // all three buttons.
            confirm.enable(reading?.stable == true && weighedNet.element >= 0)
            weigh.enable(reading != null)
            tare.enable(reading != null)
        }
    }.start()
}
