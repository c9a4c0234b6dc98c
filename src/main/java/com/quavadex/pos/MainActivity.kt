/*
 * Hosts the whole POS app in one Activity. start chooses between the shell, device binding and
 * session refresh based on BuildConfig and the stored device and session state. showShell builds
 * the adapters and a FulfillmentStateMachine, which every workspace screen reads through the
 * internal fields. Navigation swaps views into a single content FrameLayout: the orders board and
 * pickup screens are cached, while the others are rebuilt on each open. Failed print jobs from any
 * screen collect in failedPrints for the reprint dialog, and startBarcodeScan provides the one
 * code-entry dialog that all screens use.
 */
package com.quavadex.pos

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quavadex.pos.device.DeviceBindingResult
import com.quavadex.pos.device.DeviceCredentialStore
import com.quavadex.pos.device.DeviceIdentityStore
import com.quavadex.pos.device.HprtDeviceAdapters
import com.quavadex.pos.device.MockAdapters
import com.quavadex.pos.device.PosAccountAuthClient
import com.quavadex.pos.device.PosAccountSessionStore
import com.quavadex.pos.device.PosDeviceAdapters
import com.quavadex.pos.device.PosRuntimeAdapters
import com.quavadex.pos.device.ShiftSessionStore
import com.quavadex.pos.domain.PickupVerifyResult
import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus
import com.quavadex.pos.domain.PrintType
import com.quavadex.pos.flow.FulfillmentStateMachine
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * 收银台入口：未绑定先绑定本机，未登录先登录收银员；之后是左侧导航 + 顶栏 + 工作区的外壳。
 *
 * 网络与设备调用都在 Thread 上执行，结果经 runOnUiThread 回到界面；失败以 Toast 和状态栏提示异常信息。
 */
class MainActivity : Activity() {
    /**
     * Set only by rebuildAdapters, so the binding and sign-in paths leave it unset; onDestroy and
     * logout check isInitialized before closing it.
     */
    internal lateinit var adapters: PosDeviceAdapters
    /**
     * Replaced together with the adapters, so showShell or rebuildAdapters discards any order in
     * progress.
     */
    internal lateinit var flow: FulfillmentStateMachine
    /**
     * Created first in onCreate because showShell, the fulfillment screen and the shift label all
     * read it.
     */
    internal lateinit var shiftStore: ShiftSessionStore
    internal val recentPickupVerifies = mutableListOf<PickupVerifyResult>()
    /** 最近打印失败的小票 / 标签，顶部「补打小票」可重打。 */
    internal val failedPrints = mutableListOf<PrintJob>()
    private var pickupView: PickupVerifyView? = null
    /**
     * Reassigned each time weigh is opened, so openFulfillment loads into the screen that is
     * actually visible.
     */
    private var fulfillmentScreen: FulfillmentScreen? = null
    private var ordersBoard: OrdersScreen? = null
    /**
     * Null before the shell exists and after logout; show does nothing while it is null.
     */
    private var content: FrameLayout? = null
    private var shiftLabel: TextView? = null
    /**
     * Keyed by NAV_ITEMS key so that open can highlight the matching rail item.
     */
    private val navButtons = mutableMapOf<String, View>()
    /** 顶栏状态行：外壳级操作（补打等）的结果。 */
    internal var shellStatus: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shiftStore = ShiftSessionStore(this)
        // The camera permission is only requested; start runs immediately without waiting for the
        // user's answer.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
        start()
    }

    override fun onDestroy() {
        if (::adapters.isInitialized) adapters.close()
        super.onDestroy()
    }

    /**
     * With the HTTP gateway off, the app goes straight to the shell and needs no binding or login.
     * With the gateway on, an unbound device goes to binding, and a bound one tries to resume its
     * saved session.
     */
    private fun start() {
        when {
            !BuildConfig.POS_USE_HTTP_GATEWAY -> showShell()
            !PosRuntimeAdapters.isDeviceReady(this) -> showBinding(null)
            else -> resumeSession(null)
        }
    }

    // region 绑定 / 登录

    /** 已保存的会话用 refresh token 换新 token 后进入外壳；没有会话则去登录。 */
    private fun resumeSession(message: String?) {
        val sessions = PosAccountSessionStore(this)
        // With no refresh token, sign-in opens and shows whatever message the caller passed, such
        // as a binding success.
        val refreshToken = sessions.refreshToken() ?: return showSignIn(message)
        // This placeholder replaces the current view while the refresh runs.
        setContentView(label("正在刷新登录状态…", 16f, WARM_INK).apply { gravity = Gravity.CENTER })
        background({ PosAccountAuthClient(BuildConfig.POS_API_BASE_URL).refresh(refreshToken) }) { result ->
            result.onSuccess {
                // The new tokens are saved before the shell opens, so the top bar's username
                // reflects this login.
                sessions.save(it.username, it.accessToken, it.refreshToken)
                showShell()
            }
            // Falls back to the exception's class name when it has no message.
            result.onFailure { showSignIn("登录状态刷新失败，请重新登录：${it.message ?: it.javaClass.simpleName}") }
        }
    }

    /**
     * Offers three binding routes that share one status line and one binding-code input: serial
     * only, binding code only, or device code plus serial plus binding code.
     */
    internal fun showBinding(message: String?) {
        val identity = PosRuntimeAdapters.configuredIdentity(this)
        val codeInput = input("设备编号（完整绑定时填写）", identity?.deviceCode.orEmpty())
        val serialInput = input("机身序列号", PosRuntimeAdapters.machineSerial(this))
        val bindingInput = input("12 位绑定码")
        val status = label(message ?: "本机尚未绑定门店，请选择一种方式绑定。", 13f, COLOR_ORANGE, true)
        // After a successful bind it goes to resumeSession, so a fresh bind still needs a saved
        // refresh token; without one, sign-in opens with the success text as its status.
        fun bind(what: String, work: () -> DeviceBindingResult) {
            status.text = "正在$what…"
            background(work) { result ->
                result.onSuccess {
                    val done = "绑定成功：设备 ${it.deviceCode} · 仓 ${PosRuntimeAdapters.warehouseId(this)}"
                    Toast.makeText(this, done, Toast.LENGTH_LONG).show()
                    resumeSession(done)
                }
                result.onFailure { fail(status, "${what}失败", it) }
            }
        }
        setContentView(formPage("绑定本机", status,
            button("一键绑定（本机序列号）", true) { bind("一键绑定") { PosRuntimeAdapters.bindBySerial(this) } },
            label("或输入后台生成的一次性绑定码", 12f, WARM_MUTED),
            bindingInput,
            button("用绑定码绑定", false) { bind("绑定码绑定") { PosRuntimeAdapters.bindByBindingCode(this, bindingInput.text.toString()) } },
            label("完整绑定：设备编号 + 机身序列号 + 绑定码", 12f, WARM_MUTED),
            codeInput,
            serialInput,
            button("完整绑定", false) {
                bind("完整绑定") {
                    // Reads bindingInput, the same field the binding-code button above uses.
                    PosRuntimeAdapters.bindDevice(this, codeInput.text.toString(), serialInput.text.toString(), bindingInput.text.toString())
                }
            },
            button("账号登录（登录返回的设备绑定会自动保存）", false) { showSignIn(null) },
        ))
    }

    private fun showSignIn(message: String?) {
        val sessions = PosAccountSessionStore(this)
        // Prefills the last saved username; the password field always starts empty.
        val userInput = input("收银员账号", sessions.username().orEmpty())
        val passwordInput = input("密码").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val status = label(message ?: "请输入收银员账号和密码登录。", 13f, COLOR_ORANGE, true)
        val logo = ImageView(this).apply { setImageResource(R.drawable.zxs_logo) }
        setContentView(formPage("收银员登录", status, logo, userInput, passwordInput, button("登录", true) {
            val username = userInput.text.toString().trim()
            val password = passwordInput.text.toString()
            status.text = "正在登录 $username…"
            // The device code is null when no identity is configured, and the login call receives
            // it as given.
            val deviceCode = PosRuntimeAdapters.configuredIdentity(this)?.deviceCode
            background({ PosAccountAuthClient(BuildConfig.POS_API_BASE_URL).login(username, password, deviceCode) }) { result ->
                result.onSuccess { login ->
                    sessions.save(login.username, login.accessToken, login.refreshToken)
                    // 登录接口一并返回的设备绑定直接保存。
                    login.device?.let { device ->
                        DeviceCredentialStore(this).save(device.credential)
                        // Device data from the login is saved before the readiness check below, so
                        // a login that returns a binding goes straight to the shell.
                        DeviceIdentityStore(this).save(device.deviceCode, device.serialNumber, device.warehouseId, device.warehouseName)
                    }
                    // With the gateway off, a successful login always opens the shell.
                    if (BuildConfig.POS_USE_HTTP_GATEWAY && !PosRuntimeAdapters.isDeviceReady(this)) {
                        showBinding("已登录 ${login.username}，但本机尚未绑定门店，请先绑定。")
                    } else {
                        showShell()
                    }
                }
                // On failure the form stays, with the error on its status line.
                result.onFailure { fail(status, "登录失败", it) }
            }
        }))
    }

    /** 居中的表单页：标题、状态行与若干控件。 */
    private fun formPage(title: String, status: TextView, vararg views: View): View = ScrollView(this).apply {
        setBackgroundColor(WARM_CANVAS)
        addView(LinearLayout(this@MainActivity).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(40), 0, dp(40))
            addView(card().apply {
                addView(label(title, 20f, COLOR_BLACK, true))
                // Each view is full width with 10dp above it; the status line is always added
                // last.
                views.forEach { addView(it, lp(-1, -2, top = dp(10))) }
                status.setPadding(0, dp(12), 0, 0)
                addView(status)
            }, lp(dp(420), -2))
        })
    }

    // endregion

    // region 外壳

    /** 按 BuildConfig 的开关组装设备与后端适配器。 */
    internal fun buildAdapters(): PosDeviceAdapters = when {
        // The gateway flag takes precedence over the HPRT flag; with both off, mock adapters are
        // used.
        BuildConfig.POS_USE_HTTP_GATEWAY -> PosRuntimeAdapters.create(this)
        BuildConfig.POS_USE_HPRT_DEVICE -> HprtDeviceAdapters.create(
            this,
            BuildConfig.POS_HPRT_SCALE_PORT,
            BuildConfig.POS_HPRT_AI_CATALOG,
            BuildConfig.POS_HPRT_AI_MIN_CONFIDENCE,
        )
        else -> MockAdapters.create()
    }

    /** 设备配置变化（如保存了新秤口）后重建适配器与履约状态机。 */
    internal fun rebuildAdapters() {
        // Closes the old adapters before building new ones, then builds a new state machine for
        // the current warehouse.
        if (::adapters.isInitialized) adapters.close()
        adapters = buildAdapters()
        flow = FulfillmentStateMachine(adapters, warehouseId())
    }

    /**
     * Uses the bound device's warehouse when the gateway is on, otherwise the build-time value.
     */
    private fun warehouseId(): String =
        if (BuildConfig.POS_USE_HTTP_GATEWAY) PosRuntimeAdapters.warehouseId(this) else BuildConfig.POS_WAREHOUSE_ID

    /**
     * Rebuilds the adapters and flow each time, then clears the cached screens so the next open
     * creates them against the new flow.
     */
    private fun showShell() {
        rebuildAdapters()
        // Starts a shift record if none is running; the counters in the top bar come from it.
        shiftStore.ensureStarted()
        pickupView = null
        ordersBoard = null
        navButtons.clear()
        val rail = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(8), dp(6), dp(8))
            setBackgroundColor(Color.WHITE)
            NAV_ITEMS.forEach { (key, icon, title) ->
                val item = LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(dp(4), dp(8), dp(4), dp(8))
                    addView(ImageView(this@MainActivity).apply { setImageResource(icon) }, lp(dp(28), dp(28)))
                    addView(label(title, 11f, WARM_INK).apply { gravity = Gravity.CENTER })
                    // Each rail item routes its key through open, the same path the code uses for
                    // programmatic navigation.
                    setOnClickListener { open(key) }
                }
                navButtons[key] = item
                addView(item, lp(dp(76), -2))
            }
        }
        val topBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            setBackgroundColor(Color.WHITE)
            addView(label("履约 POS", 18f, COLOR_BLACK, true))
            // Falls back to a generic label when the gateway is off and nobody is logged in.
            val cashier = PosAccountSessionStore(this@MainActivity).username() ?: "本机收银员"
            addView(label("收银员 $cashier · 仓 ${warehouseId()}", 12f, WARM_MUTED).apply { setPadding(dp(12), 0, 0, 0) })
            // Empty until a shell-level action, such as a cloud reprint, writes its result here.
            shellStatus = label("", 12f, COLOR_ORANGE)
            addView(shellStatus, lp(0, -2, 1f).apply { marginStart = dp(12) })
            shiftLabel = label("", 12f, COLOR_ORANGE, true).apply {
                setPadding(dp(12), dp(6), dp(12), dp(6))
                background = rounded(Color.WHITE, 12, COLOR_ORANGE)
                // Tapping the counters opens the shift summary, just like the 交班 rail item.
                setOnClickListener { open("shift") }
            }
            addView(shiftLabel)
            addView(button("补打小票", true) { showReprintDialog() }, lp(-2, dp(40)).apply { marginStart = dp(8) })
        }
        content = FrameLayout(this).apply { setBackgroundColor(WARM_CANVAS) }
        setContentView(LinearLayout(this).apply {
            addView(ScrollView(this@MainActivity).apply { addView(rail) }, lp(-2, -1))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(topBar, lp(-1, -2))
                addView(content, lp(-1, 0, 1f))
            }, lp(0, -1, 1f))
        })
        // The counters are filled before the orders board opens as the home workspace.
        updateShiftLabel()
        open("orders")
    }

    /** 导航：每项打开同名工作区或动作。 */
    internal fun open(key: String) {
        // weigh and most other keys build a new screen on every open; orders and dispatch share
        // one cached board with a different flag; map, reprint and logout show no new view here.
        when (key) {
            "weigh" -> show(FulfillmentScreen(this).also { fulfillmentScreen = it }.root)
            "orders" -> show(ordersScreen().open(false))
            "dispatch" -> show(ordersScreen().open(true))
            "pickup" -> show(pickupScreen().root)
            "map" -> showDispatchMap()
            "search" -> show(SearchScreen(this).root)
            "reprint" -> showReprintDialog()
            "bag" -> show(AftersaleScreen(this).root)
            "retail" -> show(ArrivalScreen(this).root)
            "ai" -> show(AiActivationScreen(this).root)
            "debug" -> show(DeviceDebugScreen(this).root)
            "status" -> show(DeviceStatusScreen(this).root)
            "settings" -> show(DeviceSettingsScreen(this).root)
            "shift" -> show(shiftScreen())
            "logout" -> logout()
        }
        // Runs after every key, so the highlight moves even to a key that only opens a dialog. An
        // unknown key leaves the content unchanged but clears every highlight.
        navButtons.forEach { (itemKey, view) ->
            view.background = if (itemKey == key) rounded(PALE_ORANGE, 8) else null
        }
    }

    /** 把 [view] 放进工作区。 */
    internal fun show(view: View) {
        val host = content ?: return
        host.removeAllViews()
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        host.addView(view, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Created lazily and kept until showShell clears it.
     */
    private fun pickupScreen(): PickupVerifyView =
        pickupView ?: PickupVerifyView(this, PickupHost(this)).also { pickupView = it }

    private fun ordersScreen(): OrdersScreen = ordersBoard ?: OrdersScreen(this).also { ordersBoard = it }

    /** 后台刷新订单看板；顶栏当班计数随之更新。[announce] 为 true 时刷新完给出提示。 */
    internal fun refreshOrdersInBackground(announce: Boolean) {
        // Updates the counters even when no orders board exists; in that case no refresh or toast
        // happens.
        updateShiftLabel()
        ordersBoard?.refresh { if (announce) Toast.makeText(this, "订单看板已刷新", Toast.LENGTH_SHORT).show() }
    }

    /** 打开履约称重工作区并载入 [fulfillmentCode] 的订单。 */
    internal fun openFulfillment(fulfillmentCode: String) {
        // open("weigh") assigns fulfillmentScreen synchronously, so the load below reaches the new
        // screen.
        open("weigh")
        fulfillmentScreen?.load(fulfillmentCode)
    }

    internal fun updateShiftLabel() {
        // The counters come from the store on every call, so they reflect the shift's current
        // counts rather than cached values.
        val summary = shiftStore.summary()
        shiftLabel?.text = "当班 核销 ${summary.pickupVerifiedCount} · 线上 ${summary.onlineOrderProcessedCount}"
    }

    private fun logout() {
        // Clears the saved session and closes the adapters; with content set to null, show does
        // nothing until showShell runs again.
        PosAccountSessionStore(this).clear()
        if (::adapters.isInitialized) adapters.close()
        content = null
        showSignIn("已退出登录。")
    }

    // endregion

    // region 当班

    private fun shiftScreen(): View {
        // The summary is captured when the view is built; after a reset, the view is rebuilt to
        // show the cleared counts.
        val summary = shiftStore.summary()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(12), dp(18), dp(12))
            addView(label("当班小结", 20f, COLOR_BLACK, true))
            addView(card().apply {
                addView(label("开始时间  ${timeText(summary.startedAtEpochMs)}", 14f, COLOR_BLACK))
                addView(label("截至时间  ${timeText(summary.endedAtEpochMs)}", 14f, COLOR_BLACK))
                addView(label("自提核销  ${summary.pickupVerifiedCount} 单", 16f, COLOR_ORANGE, true))
                addView(label("线上订单处理  ${summary.onlineOrderProcessedCount} 单", 16f, COLOR_ORANGE, true))
            }, lp(-1, -2, top = dp(12)))
            addView(button("交班重置", true) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("交班")
                    .setMessage("交班后当班计数清零，确定吗？")
                    .setPositiveButton("确认交班") { _, _ ->
                        shiftStore.reset()
                        updateShiftLabel()
                        // Replaces the whole workspace with a fresh summary rather than updating
                        // the labels in place.
                        show(shiftScreen())
                        Toast.makeText(this@MainActivity, "已交班，计数已清零", Toast.LENGTH_LONG).show()
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }, lp(dp(200), dp(46), top = dp(12)))
        }
    }

    /**
     * Converts epoch milliseconds to local time and keeps the first 16 characters of the ISO text,
     * so "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm".
     */
    internal fun timeText(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDateTime().toString().take(16).replace('T', ' ')

    // endregion

    // region 打印

    /** 自提核销小票：核销订单的整单小票任务。 */
    internal fun pickupReceiptJob(result: PickupVerifyResult): PrintJob = PrintJob(
        id = UUID.randomUUID().toString(),
        type = PrintType.RECEIPT,
        orderId = result.preview.orderId,
        status = PrintStatus.QUEUED,
        message = "自提核销小票 #${result.preview.orderNo}",
        qrPayload = result.preview.pickupCode,
        productName = result.preview.items.joinToString("、") { it.name }.ifBlank { null },
        actualAmountCent = result.preview.payableAmountCent,
    )

    /** 与 FulfillmentStateMachine.printReceipt 同一条链：上报排队 → 小票机打印 → 上报结果。 */
    internal fun printReceiptThroughExistingChain(job: PrintJob): PrintJob {
        // The reporter may return no task id; the print still runs, but its result is recorded
        // only when an id came back.
        val taskId = adapters.printTaskReporter.queue(job)
        val printed = adapters.receiptPrinterAdapter.print(job)
        if (taskId != null) adapters.printTaskReporter.record(taskId, printed)
        // This runs on a background thread, so the failed-print list is changed on the UI thread.
        if (printed.status != PrintStatus.PRINTED) runOnUiThread { rememberFailedPrint(printed) }
        return printed
    }

    internal fun rememberFailedPrint(job: PrintJob) {
        // Removing by id first keeps one entry per job. With ten entries, adding a new id makes
        // eleven, and the oldest at index 0 is dropped.
        failedPrints.removeAll { it.id == job.id }
        failedPrints.add(job)
        if (failedPrints.size > 10) failedPrints.removeAt(0)
    }

    /** 补打小票：按订单号让后台云打印机补打；也可重打本机最近失败的小票 / 标签。 */
    private fun showReprintDialog() {
        val orderNoInput = input("订单号")
        val status = label("输入订单号补打云小票。", 13f, WARM_INK)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(orderNoInput, lp(-1, -2))
            addView(button("云打印补打", true) {
                val orderNo = orderNoInput.text.toString().trim()
                status.text = "正在补打 $orderNo…"
                // A reply that is not ok shows the backend's message; an ok reply lists the
                // printers that received the job.
                background({ adapters.gateway.reprintFeieReceipt(orderNo) }) { result ->
                    result.onSuccess {
                        status.text = if (it.ok) "补打已发送：${it.printers.joinToString("、")}" else "补打失败：${it.message}"
                        // Mirrors the result into the top bar so it stays visible after the dialog
                        // closes.
                        shellStatus?.text = status.text
                    }
                    result.onFailure { error -> fail(status, "补打失败", error) }
                }
            }, lp(-1, dp(44), top = dp(8)))
            addView(status, lp(-1, -2, top = dp(8)))
            // The list is read once when the dialog opens; later failures appear only the next
            // time it is opened.
            addView(label(if (failedPrints.isEmpty()) "本机最近没有打印失败的小票或标签。" else "本机最近打印失败：", 12f, WARM_MUTED), lp(-1, -2, top = dp(12)))
            // Iterates a copy because a successful reprint removes entries from failedPrints.
            failedPrints.toList().forEach { job ->
                val line = label("${if (job.type == PrintType.RECEIPT) "小票" else "标签"} · ${job.productName ?: job.orderId} · ${job.message}", 12f, COLOR_BLACK)
                addView(line)
                addView(button("重打", false) {
                    line.text = "正在重打…"
                    background({
                        // A label the current order still holds is reprinted through it, so 补打失败标签 won't print it again.
                        if (job.type == PrintType.RECEIPT) printReceiptThroughExistingChain(job)
                        else flow.reprintFailedLabels(listOf(job.id)).firstOrNull() ?: adapters.labelPrinterAdapter.print(job)
                    }) { result ->
                        result.onSuccess {
                            line.text = it.message
                            // Only a printed job leaves the list; a failed retry updates only its
                            // line text.
                            if (it.status == PrintStatus.PRINTED) failedPrints.removeAll { failed -> failed.id == it.id }
                        }
                        result.onFailure { error -> fail(status, "重打失败", error) }
                    }
                })
            }
        }
        AlertDialog.Builder(this).setTitle("补打小票").setView(ScrollView(this).apply { addView(body) })
            .setNegativeButton("关闭", null).show()
    }

    // endregion

    // region 扫码

    /**
     * 待处理的扫码：扫码枪像键盘一样输入对话框的输入框、以回车结束；收到的内容（或手输的）交给发起方。
     */
    inner class PendingBarcodeScan(private val onResult: (String) -> Unit) {
        /**
         * Built with an empty hint; the hint is set after the dialog is shown.
         */
        internal val codeInput = input("")
        /**
         * Assigned after the dialog is created so that deliver can dismiss it.
         */
        internal var dialog: AlertDialog? = null

        /** 空内容不交付，返回 false。 */
        internal fun deliver(raw: String): Boolean {
            val code = raw.trim()
            if (code.isEmpty()) return false
            // The dialog is dismissed before onResult runs, so the handler can open another dialog
            // or switch screens.
            dialog?.dismiss()
            onResult(code)
            return true
        }
    }

    /**
     * Switches to the pickup workspace first, then hands the code to the cached pickup screen.
     */
    internal fun startPickupCodeScan() {
        startBarcodeScan("扫描取货码", "扫码枪扫描订单二维码，或输入 6 位取货码") { code ->
            open("pickup")
            pickupScreen().onScanResult(code)
        }
    }

    /** 打开待扫码对话框；扫码枪或手输的内容交给 [onResult]。 */
    internal fun startBarcodeScan(title: String, hint: String, onResult: (String) -> Unit) {
        val scan = PendingBarcodeScan(onResult)
        // The click lambdas are empty placeholders; the real listeners are attached once the
        // dialog is shown.
        val buttons = listOf(button("确认", true) {}, button("清空", false) {}, button("重扫", false) {}, button("取消", false) {})
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(scan.codeInput, lp(-1, -2))
            addView(LinearLayout(this@MainActivity).apply {
                buttons.forEach { addView(it, lp(0, dp(44), 1f).apply { marginEnd = dp(6) }) }
            }, lp(-1, -2, top = dp(10)))
        }
        val dialog = AlertDialog.Builder(this).setTitle(title).setView(body).create()
        scan.dialog = dialog
        // The buttons, scan state, strings and dialog are handed to the show listener, which wires
        // them up once the dialog is on screen.
        dialog.setOnShowListener(BarcodeScanDialogShowListener(
            buttons[0], buttons[1], buttons[2], buttons[3], this, scan, dialog, title, hint, "扫码未读取到内容，请重试或手动输入",
        ))
        dialog.show()
    }

    // endregion

    /** dp → px，截断取整（与 PickupVerifyView 相同）。 */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val REQUEST_CAMERA = 7

        /** 导航项：键、图标、名称。 */
        internal val NAV_ITEMS = listOf(
            Triple("orders", R.drawable.ic_pos_orders, "订单"),
            Triple("weigh", R.drawable.ic_pos_weigh, "履约称重"),
            Triple("pickup", R.drawable.ic_pos_pickup, "自提核销"),
            Triple("dispatch", R.drawable.ic_pos_dispatch, "配送"),
            Triple("map", R.drawable.ic_pos_map, "地图派单"),
            Triple("search", R.drawable.ic_pos_search, "订单查询"),
            Triple("reprint", R.drawable.ic_pos_reprint, "补打小票"),
            Triple("bag", R.drawable.ic_pos_bag, "售后"),
            Triple("retail", R.drawable.ic_pos_retail, "到货"),
            Triple("ai", R.drawable.ic_pos_ai, "AI 激活"),
            Triple("debug", R.drawable.ic_pos_debug, "实机联调"),
            Triple("status", R.drawable.ic_pos_status, "设备状态"),
            Triple("settings", R.drawable.ic_pos_settings, "设置"),
            Triple("shift", R.drawable.ic_pos_shift, "交班"),
            Triple("logout", R.drawable.ic_pos_logout, "退出"),
        )

        /** 待扫码对话框显示后：接上四个按钮与输入框的回车。 */
        internal fun onBarcodeScanDialogShown(
            confirm: Button,
            clear: Button,
            rescan: Button,
            cancel: Button,
            activity: MainActivity,
            scan: PendingBarcodeScan,
            dialog: AlertDialog,
            title: String,
            hint: String,
            emptyMessage: String,
            di: DialogInterface,
        ) {
            // Takes the same buttons, scan state and strings that startBarcodeScan passes, and
            // wires them once the dialog is showing.
            val input = scan.codeInput
            input.hint = hint
            input.requestFocus()
            // An empty or blank code keeps the dialog open and shows emptyMessage instead of
            // calling onResult.
            val submit = {
                if (!scan.deliver(input.text.toString())) Toast.makeText(activity, emptyMessage, Toast.LENGTH_LONG).show()
            }
            confirm.setOnClickListener { submit() }
            clear.setOnClickListener { input.setText("") }
            // Unlike Clear, this also refocuses the input so the next scanner burst lands in it,
            // and prompts with the dialog's title.
            rescan.setOnClickListener {
                input.setText("")
                input.requestFocus()
                Toast.makeText(activity, "请重新$title", Toast.LENGTH_SHORT).show()
            }
            // Dismisses without delivering anything, so the caller's onResult never runs.
            cancel.setOnClickListener { di.dismiss() }
            input.imeOptions = EditorInfo.IME_ACTION_DONE
            // Accepts either the IME Done action or a hardware Enter key-down, since scanners type
            // like a keyboard and end with Enter. Returning enter consumes those events and lets
            // every other action pass through.
            input.setOnEditorActionListener { _, actionId, event ->
                val enter = actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                if (enter) submit()
                enter
            }
            // Asks for the soft keyboard to be visible so manual entry works without an extra tap.
            dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }
}
