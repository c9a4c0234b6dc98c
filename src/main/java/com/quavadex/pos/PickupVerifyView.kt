/*
 * Builds a two-column pickup-verification screen. A code that is typed or scanned is normalized
 * and must be six characters long; it is then looked up on a worker thread through the host's
 * gateway, and the returned preview is drawn in the right-hand column. Confirming sends the pickup
 * code, or the order number when there is none, to be verified. A success bumps the session
 * counter, notifies the host, shows a success card, clears the input and prints a receipt in the
 * background. Every view, the `busy` flag and `lastPreview` are touched only on the UI thread,
 * because each worker hands its result back through `runOnUiThread`.
 */
package com.quavadex.pos

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quavadex.pos.device.FulfillmentGateway
import com.quavadex.pos.domain.PickupLookupForm
import com.quavadex.pos.domain.PickupOrderItem
import com.quavadex.pos.domain.PickupOrderPreview
import com.quavadex.pos.domain.PickupState
import com.quavadex.pos.domain.PickupVerifyResult
import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus

/**
 * “自提核销”工作区：输入/扫码 6 位取货码 → 预览订单（买家、商品清单、应收）→ 核对后确认核销 → 标记完成并打印核销小票。
 *
 * 扫码结果经 [onScanResult] 回填并自动查询。
 */
class PickupVerifyView(
    private val activity: Activity,
    private val host: Host,
) {
    /** 宿主提供：后端网关、收银员、扫码、核销回写与小票打印。 */
    interface Host {
        fun pickupGateway(): FulfillmentGateway
        fun pickupCashierName(): String?
        fun startPickupScan()
        fun onPickupVerified(result: PickupVerifyResult)
        fun printPickupReceipt(result: PickupVerifyResult): PrintJob
    }

    /**
     * Must be declared before `root`: Kotlin runs property initializers in declaration order, and
     * `root`'s initializer calls `contentRow()`, which adds this container to a scroll view.
     */
    private val resultContainer = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(-1, -2)
    }

    /**
     * These lateinit views are assigned inside `headerRow`, `contentRow` and `inputCard` while
     * `root` is being built. Reading them from any initializer that runs earlier would throw
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var codeInput: EditText
    private lateinit var statusLabel: TextView
    private lateinit var queryButton: Button
    private lateinit var sessionCountLabel: TextView
    /**
     * Set in `contentRow`. The focus and scroll helpers use safe calls, so they do nothing while
     * it is still null.
     */
    private var codeScroll: ScrollView? = null

    /**
     * `verify()` acts only on this preview. `renderIdle` clears it, so a confirm click that
     * arrives after "continue" is ignored.
     */
    private var lastPreview: PickupOrderPreview? = null
    private var lastVerify: PickupVerifyResult? = null
    /**
     * Only incremented in `onVerifySuccess`; nothing shown here resets it, so it counts
     * verifications for the lifetime of this view object.
     */
    private var sessionVerifiedCount = 0
    /**
     * Single-flight guard shared by `query` and `verify`. Each sets it before starting its thread
     * and clears it on the UI thread when the result arrives, so only one lookup or verification
     * is in flight at a time. Printing does not take part.
     */
    private var busy = false

    /**
     * The content row gets height 0 with weight 1, so it fills whatever vertical space the header
     * leaves.
     */
    val root: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(10), dp(16), dp(10))
        setBackgroundColor(WARM_CANVAS)
        addView(headerRow())
        addView(contentRow(), LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(8) })
    }

    /**
     * Runs after `root` because it is declared after it, so `resultContainer` is already attached
     * when the idle placeholder is added.
     */
    init {
        renderIdle()
    }

    /** 让取货码输入框获得焦点，并把光标移到末尾。 */
    fun focusCodeInput() {
        // Scrolls the left column back to the top so the input box is visible before it takes
        // focus.
        codeScroll?.smoothScrollTo(0, 0)
        codeInput.requestFocus()
        codeInput.setSelection(codeInput.text.length)
    }

    /** 扫码回调：规范化后填入取货码并自动查询。 */
    fun onScanResult(contents: String?) {
        // A null scan result becomes an empty string first, so `normalize` always receives a
        // string and the blank check catches both cases.
        val code = PickupLookupForm.normalize(contents.orEmpty())
        if (code.isBlank()) {
            Toast.makeText(activity, "扫码未读取到内容，请重试或手动输入取货码", Toast.LENGTH_LONG).show()
            setStatus("扫码未读取到内容，请重试或手动输入取货码。")
            return
        }
        // The input's six-character `LengthFilter` also applies to `setText`; a longer normalized
        // scan is cut to its first six characters before `query()` reads it back.
        codeInput.setText(code)
        codeInput.setSelection(codeInput.text.length)
        setStatus("扫码结果 $code 已填入，正在查询…")
        // `query()` reads and normalizes the text box again rather than reusing `code`, so scan
        // input and manual input follow the same validation path.
        query()
    }

    // region 页面骨架

    private fun headerRow(): LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(label("自提核销 · 输码", 20f, COLOR_BLACK, true))
        addView(label("输入取货码或扫码，核销后订单完成", 13f, WARM_INK).apply {
            setPadding(dp(12), 0, 0, 0)
        })
        // A zero-width spacer with weight 1 pushes the session counter to the right edge of the
        // header.
        addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
        sessionCountLabel = label("本次已核销 0 单", 12f, COLOR_ORANGE, true).apply {
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = rounded(Color.WHITE, 12, COLOR_ORANGE)
        }
        addView(sessionCountLabel)
    }

    private fun contentRow(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        // The left column has a fixed width of 360dp and its own scroll view, so the input card
        // can be scrolled back into view while the result column scrolls on its own.
        codeScroll = ScrollView(activity).apply {
            // `isFillViewport` stretches the column to at least the viewport height when its
            // content is shorter.
            isFillViewport = true
            clipToPadding = false
            val listCol = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(inputCard(), lp(-1, -2))
                statusLabel = label(STATUS_HINT, 13f, COLOR_ORANGE, true).apply {
                    setPadding(dp(13), dp(12), dp(13), dp(12))
                    background = rounded(Color.WHITE, 8, COLOR_ORANGE)
                    setLineSpacing(dp(3).toFloat(), 1f)
                }
                addView(statusLabel, lp(-1, -2).apply { topMargin = dp(12) })
                addView(tipsCard(), lp(-1, -2).apply { topMargin = dp(12) })
            }
            addView(listCol)
        }
        addView(codeScroll, lp(dp(360), -1))
        // The result column takes all remaining width through weight 1 and scrolls on its own,
        // because a preview with many goods rows can be tall.
        addView(ScrollView(activity).apply {
            addView(resultContainer)
        }, LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(12) })
    }

    /** 取货码输入卡：大号输入框 + 查询 / 扫码 按钮。 */
    private fun inputCard(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(10), dp(16), dp(14))
        background = rounded(Color.WHITE, 10, WARM_BORDER)
        addView(label("取货码 / 订单号", 12f, WARM_MUTED))
        codeInput = EditText(activity).apply {
            hint = "6 位取货码"
            textSize = 24f
            setTextColor(COLOR_BLACK)
            setTypeface(typeface, Typeface.BOLD)
            isSingleLine = true
            gravity = Gravity.CENTER
            // Plain text input rather than numeric, so the on-screen keyboard does not restrict
            // entry; the six-digit rule is enforced only by the length check in `query()`.
            inputType = InputType.TYPE_CLASS_TEXT
            filters = arrayOf(InputFilter.LengthFilter(6))
            imeOptions = EditorInfo.IME_ACTION_DONE
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = rounded(WARM_SURFACE, 12, COLOR_ORANGE)
            // Scrolls to the top once on the next frame and again after 250 ms, so the input still
            // ends at the top if the layout changes again shortly after focus.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    codeScroll?.let { scrollView ->
                        scrollView.post { codeScroll?.smoothScrollTo(0, 0) }
                        scrollView.postDelayed({ codeScroll?.smoothScrollTo(0, 0) }, 250)
                    }
                }
            }
            // Fires on the IME Done action or on a hardware Enter key-down; returning true
            // consumes the event, so Enter does not also reach other handlers.
            setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                ) {
                    query()
                    true
                } else {
                    false
                }
            }
        }
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(codeInput, LinearLayout.LayoutParams(0, dp(62), 1f).apply { topMargin = dp(8) })
            addView(label("6 位", 12f, WARM_MUTED).apply { setPadding(dp(10), 0, 0, 0) })
        })
        addView(label("取货码 6 位数字，可扫码自动填入", 11f, WARM_MUTED).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(10))
        })
        addView(LinearLayout(activity).apply {
            // Kept in a field so `query()` can disable this button while a lookup is running.
            queryButton = button("查询", true) { query() }
            addView(queryButton, lp(0, dp(44), 1f).apply { marginEnd = dp(8) })
            addView(button("扫码", false) { host.startPickupScan() }, lp(0, dp(44), 1f))
        })
    }

    private fun tipsCard(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(13))
        background = rounded(Color.WHITE, 10, WARM_BORDER)
        addView(label("核销流程", 13f, COLOR_BLACK, true))
        listOf(
            "1. 输入 6 位取货码或扫订单二维码",
            "2. 核对买家、商品清单与应收金额",
            "3. 点击「确认核销」完成并打印小票",
        ).forEach { line ->
            addView(label(line, 12f, WARM_MUTED).apply { setPadding(0, dp(5), 0, 0) })
        }
        addView(label("已核销订单不可重复核销，可连续输码核销。", 11f, WARM_MUTED).apply {
            setPadding(0, dp(8), 0, 0)
            setLineSpacing(dp(3).toFloat(), 1f)
        })
    }

    // endregion

    // region 结果区渲染

    private fun renderIdle() {
        lastPreview = null
        lastVerify = null
        resultContainer.removeAllViews()
        resultContainer.addView(
            placeholderCard(
                "等待查询",
                "输入 6 位取货码或扫订单二维码后，这里会显示买家、商品清单、应收金额、可取时间与核销状态。",
            ),
        )
    }

    private fun renderPreview(preview: PickupOrderPreview) {
        lastPreview = preview
        lastVerify = null
        resultContainer.removeAllViews()
        resultContainer.addView(previewCard(preview))
    }

    /**
     * The success card has no verify button, so `lastPreview` here serves only as the record of
     * what is on screen.
     */
    private fun renderVerify(result: PickupVerifyResult) {
        lastPreview = result.preview
        lastVerify = result
        resultContainer.removeAllViews()
        resultContainer.addView(successCard(result))
    }

    private fun placeholderCard(title: String, message: String): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(30), dp(50), dp(30), dp(50))
        background = rounded(Color.WHITE, 10, WARM_BORDER)
        addView(label(title, 18f, COLOR_BLACK, true).apply { gravity = Gravity.CENTER })
        addView(label(message, 13f, WARM_MUTED).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
            setLineSpacing(dp(3).toFloat(), 1f)
        })
    }

    /** 核销预览卡：头部（号 + 状态徽章）/ 买家 / 门店 / 可取时间 / 商品清单 / 应收 / 核销按钮 / 不可核销原因。 */
    private fun previewCard(preview: PickupOrderPreview): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = rounded(Color.WHITE, 10, WARM_BORDER)
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("自提订单 · #${preview.orderNo}", 17f, COLOR_BLACK, true),
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(stateBadge(preview))
        })
        addView(label("${preview.customerText} · ${preview.payStatusText} · 共 ${preview.itemCount} 件", 13f, WARM_INK).apply {
            setPadding(0, dp(6), 0, 0)
        })
        addView(divider())
        addView(infoRow("买家", preview.customerText))
        addView(infoRow("自提门店", preview.storeText))
        // A null or blank ready time falls back to a fixed note instead of leaving the row empty.
        addView(infoRow("可取时间", preview.pickupReadyText?.takeIf { it.isNotBlank() } ?: "以后台备货进度为准"))
        // Remark and order time rows are added only when their text is non-blank, so those fields
        // can be absent from the card.
        preview.remark?.takeIf { it.isNotBlank() }?.let { addView(infoRow("备注", it)) }
        preview.createdAtText?.takeIf { it.isNotBlank() }?.let { addView(infoRow("下单时间", it)) }
        addView(label("商品清单", 12f, WARM_MUTED).apply { setPadding(0, dp(8), 0, dp(6)) })
        // An empty item list shows a note instead of an empty table with only headers.
        if (preview.items.isEmpty()) {
            addView(label("商品明细以后台订单为准", 12f, WARM_MUTED).apply { setPadding(0, dp(4), 0, dp(4)) })
        } else {
            addView(goodsHeaderRow())
            preview.items.forEach { addView(goodsRow(it)) }
        }
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, dp(12))
            addView(label("应收金额", 13f, WARM_INK), LinearLayout.LayoutParams(0, -2, 1f))
            addView(label(preview.payableText, 22f, COLOR_ORANGE, true))
        })
        // The button is disabled rather than removed, so the reason stays visible. For example, a
        // COMPLETED order shows "already verified" text with a muted colour.
        val canVerify = preview.canVerify
        val verifyButton = Button(activity).apply {
            text = when {
                canVerify -> "确认核销"
                preview.pickupState == PickupState.COMPLETED -> "已核销 · 不可重复核销"
                else -> "当前不可核销"
            }
            textSize = 15f
            isAllCaps = false
            isEnabled = canVerify
            setTextColor(if (canVerify) Color.WHITE else WARM_MUTED)
            background = if (canVerify) gradientOrange() else rounded(WARM_SURFACE, 7)
            // A disabled button receives no clicks, and `verify()` re-checks `canVerify` in any
            // case.
            setOnClickListener { verify() }
        }
        addView(verifyButton, lp(-1, dp(46)).apply { topMargin = dp(4) })
        if (!canVerify) {
            addView(label(unavailableHint(preview), 11f, WARM_MUTED).apply {
                setPadding(0, dp(7), 0, 0)
                setLineSpacing(dp(3).toFloat(), 1f)
            })
        }
    }

    /** 核销成功卡：成功徽章 / 取货码（大字）/ 订单号 / 核销时间 / 操作收银员 / 门店分润 / 抽奖命中。 */
    private fun successCard(result: PickupVerifyResult): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = rounded(Color.WHITE, 10, WARM_BORDER)
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("✓ 核销成功", 18f, COLOR_ORANGE, true))
            addView(label("${result.preview.payStatusText} · ${result.preview.storeText}", 12f, WARM_MUTED).apply {
                setPadding(dp(10), 0, 0, 0)
            })
        })
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, dp(12))
            addView(label("取货码", 13f, WARM_INK))
            addView(label(result.preview.pickupCode ?: "—", 26f, COLOR_BLACK, true).apply {
                setPadding(dp(12), 0, 0, 0)
            })
            addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(label("核销金额 ${result.preview.payableText}", 16f, COLOR_ORANGE, true))
        })
        addView(divider())
        addView(infoRow("订单号", "#${result.preview.orderNo}"))
        addView(infoRow("核销时间", result.verifiedAtText?.takeIf { it.isNotBlank() } ?: "—"))
        // Fallback chain for the cashier name: a non-blank `verifiedBy`, then the host's name,
        // then the default. For example, `verifiedBy` "" with a null host name gives "本机收银员".
        addView(infoRow("操作收银员", result.verifiedBy?.takeIf { it.isNotBlank() } ?: host.pickupCashierName() ?: "本机收银员"))
        result.storeProfitLine?.let { addView(infoRow("门店分润", it)) }
        // The title row appears only when the lottery was won and the title is non-blank.
        if (result.lotteryWon) {
            result.lotteryTitle?.takeIf { it.isNotBlank() }?.let { addView(infoRow("免单活动", it)) }
        }
        addView(LinearLayout(activity).apply {
            setPadding(0, dp(12), 0, 0)
            addView(button("继续核销", true) { continueVerify() }, lp(-1, dp(46)))
        })
        addView(label("可直接输入下一单取货码继续核销。", 11f, WARM_MUTED).apply {
            setPadding(0, dp(8), 0, 0)
        })
    }

    /** 按取货状态着色的状态徽章。 */
    private fun stateBadge(preview: PickupOrderPreview): TextView {
        // READY and COMPLETED get their own colours; every other state shares the warning pair.
        val (bg, fg) = when (preview.pickupState) {
            PickupState.READY -> PALE_ORANGE to COLOR_ORANGE
            PickupState.COMPLETED -> WARM_SURFACE to WARM_MUTED
            else -> PALE_RED to COLOR_ORANGE_DEEP
        }
        return label(preview.stateText, 12f, fg, true).apply {
            setPadding(dp(12), dp(5), dp(12), dp(5))
            background = rounded(bg, 12)
        }
    }

    private fun unavailableHint(preview: PickupOrderPreview): String = when (preview.pickupState) {
        PickupState.COMPLETED -> "该订单已核销，取货码不可重复使用；请核对是否输入了上一单的取货码。"
        else -> "该订单当前不可核销（可能未备货、未支付或已取消），可稍后重试或联系后台处理。"
    }

    // endregion

    // region 组件

    private fun goodsHeaderRow(): LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(7), dp(10), dp(7))
        background = rounded(WARM_SURFACE, 6)
        addView(label("商品", 11f, WARM_MUTED, true), LinearLayout.LayoutParams(0, -2, 1f))
        // Widths of 56dp and 76dp match `goodsRow`, so the header and item columns line up.
        addView(label("数量", 11f, WARM_MUTED, true), lp(dp(56), -2))
        addView(label("金额", 11f, WARM_MUTED, true).apply { gravity = Gravity.RIGHT }, lp(dp(76), -2))
    }

    private fun goodsRow(item: PickupOrderItem): LinearLayout = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), dp(8), dp(10), dp(8))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(item.name, 14f, COLOR_BLACK))
            item.spec?.takeIf { it.isNotBlank() }?.let {
                addView(label(it, 11f, WARM_MUTED).apply { setPadding(0, dp(2), 0, 0) })
            }
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // Same column widths as `goodsHeaderRow`; the name column takes the rest of the width
        // through weight 1.
        addView(label("×${item.quantityText}", 13f, WARM_INK), lp(dp(56), -2))
        addView(label(item.amountText, 14f, COLOR_ORANGE, true).apply { gravity = Gravity.RIGHT }, lp(dp(76), -2))
    }

    private fun infoRow(title: String, value: String): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        addView(label(title, 12f, WARM_MUTED))
        addView(label(value, 14f, COLOR_BLACK).apply {
            setPadding(0, dp(3), 0, 0)
            setLineSpacing(dp(3).toFloat(), 1f)
        })
    }

    // endregion

    // region 查询 / 核销逻辑

    /** 后台查询订单预览；失败时提示异常信息。 */
    private fun query() {
        val code = PickupLookupForm.normalize(codeInput.text.toString())
        if (code.isBlank()) {
            setStatus("请输入或扫描取货码后再查询。")
            return
        }
        // Example: "12345" stops here with "当前 5 位" and makes no network call.
        if (code.length != 6) {
            setStatus("取货码为 6 位数字，当前 ${code.length} 位，请核对后再查询。")
            return
        }
        // The busy check comes after validation, so the status line still explains bad input
        // during a running request.
        if (busy) return
        busy = true
        queryButton.isEnabled = false
        setStatus("正在查询 $code 的自提订单…")
        Thread {
            // `runCatching` wraps `pickupGateway()` as well as the call, so an exception from
            // either arrives in `onFailure` instead of crashing the worker thread.
            val result = runCatching { host.pickupGateway().previewPickupOrder(code) }
            activity.runOnUiThread {
                // The flag and button are restored before either branch runs, so a failed lookup
                // can be retried at once.
                busy = false
                queryButton.isEnabled = true
                result.onSuccess { preview ->
                    renderPreview(preview)
                    val verdict = when {
                        preview.canVerify -> "订单 #${preview.orderNo} 可核销，请核对后点「确认核销」。"
                        preview.pickupState == PickupState.COMPLETED -> "订单 #${preview.orderNo} 已核销，取货码不可重复使用。"
                        else -> "订单 #${preview.orderNo} 当前不可核销：${preview.pickupReadyText ?: "状态以后台为准"}。"
                    }
                    setStatus(verdict)
                }
                result.onFailure { error ->
                    val message = error.message ?: "后端不可用或取货码无效"
                    Toast.makeText(activity, "查询失败：$message", Toast.LENGTH_LONG).show()
                    setStatus("查询失败：$message")
                }
            }
        }.start()
    }

    /** 确认核销：preview 已 canVerify 时调用（后端复核）；成功后回写、计数、清空并打印小票。 */
    private fun verify() {
        val preview = lastPreview ?: return
        // Returns silently when there is no preview, when the order cannot be verified, or while
        // another request runs; the disabled button and `busy` therefore block double submits.
        if (!preview.canVerify || busy) return
        // 优先发取货码，无则回落订单号。
        val codeOrId = preview.pickupCode ?: preview.orderNo
        // `queryButton` stays enabled here, but a `query()` started during verification stops at
        // its `busy` check.
        busy = true
        setStatus("正在核销订单 #${preview.orderNo}，请勿重复点击…")
        Thread {
            val result = runCatching { host.pickupGateway().verifyPickupOrder(codeOrId) }
            activity.runOnUiThread {
                busy = false
                result.onSuccess { verified ->
                    if (verified.alreadyCompleted) {
                        // 后端返回已核销：不回写、不打印，转为预览展示。
                        renderPreview(verified.preview)
                        setStatus(
                            "核销失败：订单 #${verified.preview.orderNo} 已核销（${verified.verifiedAtText ?: "时间未知"} · ${verified.verifiedBy ?: "其他收银员"}），不能重复核销。",
                        )
                    } else {
                        onVerifySuccess(verified)
                    }
                }
                // On failure the preview stays on screen with its button enabled, so the cashier
                // can retry the same order.
                result.onFailure { error ->
                    val message = error.message ?: "后端不可用或订单状态已变化，请重新查询"
                    Toast.makeText(activity, "核销失败：$message", Toast.LENGTH_LONG).show()
                    setStatus("核销失败：$message")
                }
            }
        }.start()
    }

    /**
     * Order matters here. The counter and host callback run first, then the success card replaces
     * the preview, then the input is cleared for the next code. The status is set before printing
     * starts so the print outcome can replace it later.
     */
    private fun onVerifySuccess(verified: PickupVerifyResult) {
        sessionVerifiedCount++
        sessionCountLabel.text = "本次已核销 $sessionVerifiedCount 单"
        host.onPickupVerified(verified)
        // 成功态留屏供核对，并清空输入框以便输入下一单。
        renderVerify(verified)
        codeInput.setText("")
        focusCodeInput()
        val cashier = verified.verifiedBy?.takeIf { it.isNotBlank() } ?: host.pickupCashierName() ?: "本机收银员"
        setStatus("核销成功：取货码 ${verified.preview.pickupCode ?: "—"} · 收银员 $cashier · ${verified.preview.payableText}；小票正在打印。")
        printInBackground(verified)
    }

    /**
     * Clears the input and resets the result area, which also drops `lastPreview` so the old order
     * cannot be confirmed again.
     */
    private fun continueVerify() {
        codeInput.setText("")
        renderIdle()
        setStatus(STATUS_HINT)
        focusCodeInput()
    }

    /** 核销小票打印放后台线程，避免阻塞 UI；结果回写状态栏。 */
    private fun printInBackground(result: PickupVerifyResult) {
        // Not guarded by `busy`, so a new lookup can start while printing. Whichever finishes last
        // writes the final status line.
        Thread {
            val job = runCatching { host.printPickupReceipt(result) }
            activity.runOnUiThread {
                job.onSuccess { printed ->
                    val line = if (printed.status == PrintStatus.PRINTED) {
                        "小票打印成功：订单 #${result.preview.orderNo} 的核销小票已发送到小票打印机。"
                    } else {
                        "小票打印失败：${printed.message}；可用顶部「补打小票」重试。"
                    }
                    setStatus(line)
                }
                job.onFailure { error ->
                    setStatus("小票打印失败：${error.message ?: "打印机不可用"}；可用顶部「补打小票」重试。")
                }
            }
        }.start()
    }

    /**
     * The single status line is shared by lookups, verification and printing, so each call
     * replaces the previous message.
     */
    private fun setStatus(message: String) {
        statusLabel.text = message
    }

    // endregion

    // region 样式工具

    private fun button(text: String, primary: Boolean, onClick: () -> Unit): Button = Button(activity).apply {
        this.text = text
        textSize = 14f
        isAllCaps = false
        setTextColor(if (primary) Color.WHITE else COLOR_BLACK)
        // Primary buttons get the white-on-orange fill; secondary ones get a white fill with a
        // border.
        background = if (primary) gradientOrange() else rounded(Color.WHITE, 7, WARM_BORDER)
        setOnClickListener { onClick() }
    }

    private fun label(text: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        // The default font weight applies unless `bold` is set.
        if (bold) setTypeface(Typeface.DEFAULT_BOLD)
    }

    /**
     * A full-width 1dp line with 10dp margins above and below.
     */
    private fun divider(): View = View(activity).apply {
        setBackgroundColor(WARM_SURFACE)
        layoutParams = LinearLayout.LayoutParams(-1, dp(1)).apply {
            topMargin = dp(10)
            bottomMargin = dp(10)
        }
    }

    /**
     * Callers pass -1 and -2, which are the Android `MATCH_PARENT` and `WRAP_CONTENT` values.
     */
    private fun lp(width: Int, height: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(width, height)

    private fun lp(width: Int, height: Int, weight: Float): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(width, height, weight)

    /**
     * The stroke is always 1dp wide and is drawn only when a stroke colour is given.
     */
    private fun rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * A solid fill with rounded corners; only the radius can be changed.
     */
    private fun gradientOrange(radius: Int = 7): GradientDrawable = GradientDrawable().apply {
        setColor(COLOR_ORANGE)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Truncates toward zero: 18 at density 2.75 is 49.5, which becomes 49 pixels.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    // endregion

    private companion object {
        const val COLOR_ORANGE = 0xfff97316.toInt()
        const val COLOR_ORANGE_DEEP = 0xfff97316.toInt()
        const val PALE_ORANGE = 0xfff9ede3.toInt()
        const val COLOR_BLACK = 0xff1d2129.toInt()
        const val WARM_CANVAS = 0xfff5f6f8.toInt()
        const val WARM_SURFACE = 0xfff5f6f8.toInt()
        const val WARM_BORDER = 0xffecedef.toInt()
        const val WARM_MUTED = 0xff6b6e72.toInt()
        const val WARM_INK = 0xff333333.toInt()
        const val PALE_RED = PALE_ORANGE
        // Shown when the status label is created and again by `continueVerify`.
        const val STATUS_HINT = "输入用户取货码或扫订单二维码，查询后请核对商品与应收金额再核销。"
    }
}
