/*
 * Starts a refund by fetching the order's refund preview on a background thread and then building
 * a dialog from it. The dialog's submit helper sends either an empty item list for a whole-order
 * refund or only the lines whose amount fields were filled. On success it reports on the shell
 * status and in a Toast, closes the dialog and calls done. On failure the dialog stays open and
 * shows the message in its note.
 */
package com.quavadex.pos

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.quavadex.pos.domain.PosRefundItem
import com.quavadex.pos.domain.RefundPreview

/** 退款：先预览可退金额，再整单或按商品退款；完成后调用 [done]。失败时提示后端的信息，不调用 [done]。 */
internal fun MainActivity.startRefund(orderId: String, done: () -> Unit = {}) {
    shellStatus?.text = "正在查询订单 $orderId 的可退金额…"
    background({ adapters.gateway.fetchRefundPreview(orderId) }) { result ->
        result.onSuccess { refundSheet(orderId, it, done) }
        result.onFailure { fail(shellStatus, "退款预览失败", it) }
    }
}

/** 退款对话框：可退限额与各商品可退额；整单退款，或只退填了金额（元）的商品；附退款原因。 */
private fun MainActivity.refundSheet(orderId: String, p: RefundPreview, done: () -> Unit) {
    val note = label("整单退款退回全部可退金额；按商品退款只退填了金额的商品。", 13f, COLOR_ORANGE)
    val reason = input("退款原因")
    val amounts = p.items.map { it to input("「${it.productName}」退款金额（元）") }
    // Assigned only after the dialog is built, because submit's closure refers to it. The buttons
    // can be pressed only after show has returned, so by then it holds the dialog.
    var dialog: AlertDialog? = null
    fun submit(items: List<Pair<Long, String>>) {
        note.text = "正在退款…"
        background({
            // Amounts are parsed inside the background work: "12.5" becomes 12.5 moved two places,
            // which is 1250 cents. Unparseable text throws and arrives in onFailure below.
            adapters.gateway.refundOrder(orderId, reason.text.toString(), items.map { (id, text) ->
                PosRefundItem(id, text.trim().toBigDecimalOrNull()?.movePointRight(2)?.toLong() ?: error("退款金额「$text」不是有效的数字"))
            })
        }) { result ->
            result.onSuccess {
                // A non-ok response still closes the dialog and calls done. An ok response with a
                // blank message shows the refunded amount instead.
                val text = "退款 #${p.orderNo}：" + if (it.ok) it.message.ifBlank { "已退 ${yuan(it.refundAmountCent)}" } else "未成功 ${it.message}"
                shellStatus?.text = text
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                dialog?.dismiss()
                done()
            }
            result.onFailure {
                fail(note, "退款失败", it)
                shellStatus?.text = note.text
            }
        }
    }
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(8))
        addView(label("实付 ${yuan(p.paidAmountCent)} · 已退 ${yuan(p.refundAmountCent)} · 在途 ${yuan(p.inFlightCent)} · 可退 ${yuan(p.refundableCent)}", 15f, COLOR_BLACK, true))
        listOfNotNull("订单配送在途".takeIf { p.inTransit }, "货款已全部退回".takeIf { p.goodsAllRefunded },
            p.weighDiffRefundCent.takeIf { it > 0 }?.let { "称重差价可退 ${yuan(it)}" }).forEach { addView(label(it, 13f, COLOR_ORANGE)) }
        amounts.forEach { (item, amount) ->
            val weighed = if (item.actualWeightGram > 0) " · 实重 ${item.actualWeightGram}g · 差价 ${yuan(item.itemDiffCent)}" else ""
            addView(label("${item.productName} ${item.skuName} ×${item.quantity} · 实付 ${yuan(item.itemPaidCent)} · " +
                "已退 ${yuan(item.itemRefundedCent)} · 可退 ${yuan(item.itemRefundableCent)}$weighed", 13f, WARM_INK), lp(-1, -2, top = dp(10)))
            addView(amount, lp(-1, -2, top = dp(4)))
        }
        addView(reason, lp(-1, -2, top = dp(12)))
        addView(LinearLayout(this@refundSheet).apply {
            // An empty item list requests the whole refundable amount.
            addView(button("整单退款 ${yuan(p.refundableCent)}", true) { submit(emptyList()) }, lp(0, dp(44), 1f).apply { marginEnd = dp(8) })
            addView(button("按商品退款", false) {
                // Only lines with non-blank amount text are sent, each as its order item id paired
                // with the raw text, which submit parses later.
                val chosen = amounts.filter { it.second.text.isNotBlank() }.map { it.first.orderItemId to it.second.text.toString() }
                if (chosen.isEmpty()) note.text = "请先填写要退商品的退款金额。" else submit(chosen)
            }, lp(0, dp(44), 1f))
        }, lp(-1, -2, top = dp(10)))
        addView(note, lp(-1, -2, top = dp(8)))
    }
    dialog = AlertDialog.Builder(this).setTitle("退款 · #${p.orderNo}").setView(ScrollView(this).apply { addView(body) })
        .setNegativeButton("关闭", null).show()
}
