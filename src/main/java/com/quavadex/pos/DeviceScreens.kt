/*
 * Builds the four device pages, each a root view of side-by-side card columns laid out by
 * devicePage and column. Every action first sets a status line, then runs the adapter or backend
 * call through activity.background. The outcome is written back to that same line, and a failure
 * goes through activity.fail to it.
 */
package com.quavadex.pos

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavadex.pos.device.AiActivationState
import com.quavadex.pos.device.DeviceIdentityStore
import com.quavadex.pos.device.HprtScaleAdapter
import com.quavadex.pos.device.PendingPrintTask
import com.quavadex.pos.device.PosRuntimeAdapters
import com.quavadex.pos.device.ScalePortStore
import com.quavadex.pos.domain.DeviceCheckResult
import com.quavadex.pos.domain.DeviceCheckStatus
import com.quavadex.pos.domain.DeviceIntegrationState
import com.quavadex.pos.domain.PrintStatus
import com.quavadex.pos.domain.PrintType

/*
 * The device side of the app: AI activation and class mappings (ic_pos_ai), the bench tools for the
 * scale port and pending print tasks (ic_pos_debug), self-check and device catalog (ic_pos_status),
 * and this device's identity (ic_pos_settings). Device and backend calls run through
 * MainActivity.background; adapters are read from the activity each time, since saving a scale
 * port rebuilds them.
 */

/** 工作区骨架：标题行，下面并排的若干列，各自可滚动。 */
private fun MainActivity.devicePage(title: String, subtitle: String, vararg columns: View): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(18), dp(10), dp(16), dp(10))
    setBackgroundColor(WARM_CANVAS)
    addView(row(label(title, 20f, COLOR_BLACK, true), label(subtitle, 13f, WARM_INK)))
    addView(LinearLayout(this@devicePage).apply {
        // Each column is wrapped in its own ScrollView and given weight 1, so the columns share
        // the width equally and scroll independently. Every column but the first gets a 12dp start
        // margin.
        columns.forEachIndexed { index, column ->
            addView(ScrollView(this@devicePage).apply { addView(column) },
                lp(0, -1, 1f).apply { if (index > 0) marginStart = dp(12) })
        }
    }, lp(-1, 0, 1f, top = dp(8)))
}

/** 一列卡片，每张卡片：标题与若干控件。 */
private fun MainActivity.column(vararg cards: List<View>): LinearLayout = LinearLayout(this).apply {
    // Each list becomes one card. Its first view goes in with no margin, as the title, and every
    // further view gets an 8dp top margin. A list must not be empty, since first() throws on an
    // empty list.
    orientation = LinearLayout.VERTICAL
    cards.forEach { views ->
        addView(card().apply {
            addView(views.first())
            views.drop(1).forEach { addView(it, lp(-1, -2, top = dp(8))) }
        }, lp(-1, -2).apply { bottomMargin = dp(12) })
    }
}

private fun MainActivity.title(text: String): TextView = label(text, 16f, COLOR_BLACK, true)

private fun MainActivity.status(text: String): TextView = label(text, 13f, COLOR_ORANGE, true)

private fun MainActivity.lines(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

/** AI 激活：当前状态、收银员输入激活码激活；AI 类别映射从后端同步，后端下发的激活码填入激活框。 */
class AiActivationScreen(private val activity: MainActivity) {
    private val stateLabel = activity.label("激活状态：读取中…", 15f, COLOR_BLACK, true)
    private val codeInput = activity.input("厂家一次性激活码")
    private val activationStatus = activity.status("输入厂家提供的一次性激活码后点「激活」。")
    private val syncLines = activity.lines()
    private val syncStatus = activity.status("点「从后端同步」拉取本店的 AI 类别映射。")

    /**
     * The root is built once, at construction; its buttons call back into this screen.
     */
    val root: View = activity.run {
        devicePage("AI 激活", "汉印 AI 识别：激活与类别映射",
            column(listOf(title("AI 激活"), stateLabel, codeInput, button("激活", true) { activate() }, activationStatus,
                label("汉印 AI 为授权设备：激活码由厂家提供，激活失败时请把厂家返回码提交厂家核对。", 12f, WARM_MUTED))),
            column(listOf(title("AI 类别映射"), syncLines, button("从后端同步", true) { sync() }, syncStatus)))
    }

    init {
        // The state is read as soon as the screen is built, replacing the reading text on the
        // label.
        readState()
    }

    private fun readState() {
        activity.background({ activity.adapters.aiActivationAdapter.state() }) { result ->
            result.onSuccess { stateLabel.text = "激活状态：${if (it == AiActivationState.ACTIVATED) "已激活" else "未激活"}" }
            result.onFailure { activity.fail(stateLabel, "读取激活状态失败", it) }
        }
    }

    private fun activate() {
        // The code is read on the UI thread before the background call starts.
        val code = codeInput.text.toString()
        activationStatus.text = "正在激活…"
        // After a successful activation the state is read again, so the label shows what the
        // adapter reports rather than assuming success.
        activity.background({ activity.adapters.aiActivationAdapter.activate(code) }) { result ->
            result.onSuccess { activationStatus.text = "激活完成"; readState() }
            result.onFailure { activity.fail(activationStatus, "激活未完成", it) }
        }
    }

    private fun sync() {
        syncStatus.text = "正在从后端同步 AI 类别映射…"
        activity.background({ activity.adapters.aiCatalogSyncAdapter.refresh() }) { result ->
            result.onSuccess { synced ->
                syncLines.removeAllViews()
                // The lines are replaced on each successful sync.
                listOf("映射数量  ${synced.mappingCount} 个", "同步时间  ${activity.timeText(synced.syncedAtEpochMs)}", "来源  ${synced.source}")
                    .forEach { syncLines.addView(activity.label(it, 14f, COLOR_BLACK)) }
                val code = synced.aiActivationCode
                // A blank code leaves whatever the cashier typed. Only a code sent by the backend
                // overwrites it, and that code is not used until the cashier taps 激活.
                if (code.isNotBlank()) codeInput.setText(code)
                syncStatus.text = synced.message +
                    if (code.isNotBlank()) "；后端下发了激活码，已填入激活框，核对后点「激活」。" else "；后端未下发激活码。"
            }
            result.onFailure { activity.fail(syncStatus, "同步失败", it) }
        }
    }
}

/** 实机联调：秤口探测与保存、去皮与归零；后台仍待打印的任务逐个重打并上报结果。 */
class DeviceDebugScreen(private val activity: MainActivity) {
    /**
     * The saved port is read once, when the screen is built; the status line and the input show
     * that value until a save.
     */
    private val savedPort = ScalePortStore(activity).read()
    private val portInput = activity.input("秤口路径，如 /dev/ttyS1", savedPort.orEmpty())
    private val attempts = activity.lines()
    private val portStatus = activity.status("当前秤口 ${savedPort ?: "未保存"}；可自动探测，或手动输入后保存。")
    private val sdkStatus = activity.status("去皮、归零的秤应答显示在这里。")
    private val taskList = activity.lines()
    private val taskStatus = activity.status("正在读取后台待打印任务…")

    val root: View = activity.run {
        devicePage("实机联调", "秤口、去皮归零与待打印任务",
            column(
                listOf(title("电子秤秤口"), portInput,
                    row(button("自动探测", false) { probe() }, button("保存秤口", true) { savePort() }), attempts, portStatus),
                listOf(title("去皮 / 归零"), row(button("去皮", false) { tare() }, button("归零", false) { zero() }), sdkStatus),
            ),
            column(listOf(title("待打印任务"), button("刷新", false) { loadTasks() }, taskStatus, taskList)))
    }

    init {
        loadTasks()
    }

    private fun probe() {
        portStatus.text = "正在探测秤口…"
        // probeScalePort may return null, which the status line reports as the current adapter
        // having no probing.
        activity.background({ activity.adapters.electronicScaleAdapter.probeScalePort() }) { result ->
            result.onSuccess { report ->
                attempts.removeAllViews()
                report?.attempted?.forEach { attempts.addView(activity.label("${it.port} · ${it.outcome}", 12f, WARM_INK)) }
                val found = report?.foundPort
                // A found port is only put into the input; it takes effect after 保存秤口.
                found?.let { portInput.setText(it) }
                // A null report, a found port and nothing found each get their own message. When
                // nothing is found, the count is the number of ports tried.
                portStatus.text = when {
                    report == null -> "当前秤适配器不支持秤口探测。"
                    found != null -> "探测到秤口 $found，点「保存秤口」后启用。"
                    else -> "探测了 ${report.attempted.size} 个秤口，均未收到重量数据；可手动输入秤口。"
                }
            }
            result.onFailure { activity.fail(portStatus, "探测失败", it) }
        }
    }

    private fun savePort() {
        val port = portInput.text.toString()
        // Saving runs on the UI thread, outside background, and a thrown exception goes to the
        // status line.
        runCatching { ScalePortStore(activity).save(port) }
            .onSuccess {
                // Rebuilding after the save means later probe, tare and zero calls, which read
                // activity.adapters each time, get the rebuilt adapters.
                activity.rebuildAdapters()
                portStatus.text = "已保存秤口 ${port.trim()}，设备适配器已按新秤口重建。"
            }
            .onFailure { activity.fail(portStatus, "保存秤口失败", it) }
    }

    private fun tare() {
        sdkStatus.text = "正在去皮…"
        // The tare result is shown as the tare weight in grams.
        activity.background({ activity.adapters.electronicScaleAdapter.tare() }) { result ->
            result.onSuccess { sdkStatus.text = "秤应答：去皮成功，皮重 $it g" }
            result.onFailure { activity.fail(sdkStatus, "秤应答", it) }
        }
    }

    private fun zero() {
        // Only HprtScaleAdapter has a zero command. Other scales get a message naming their class,
        // and no call is made.
        val scale = activity.adapters.electronicScaleAdapter as? HprtScaleAdapter ?: run {
            sdkStatus.text = "当前秤不是汉印秤（${activity.adapters.electronicScaleAdapter.javaClass.simpleName}），没有归零指令。"
            return
        }
        sdkStatus.text = "正在归零…"
        activity.background({ scale.zero() }) { result ->
            result.onSuccess { sdkStatus.text = "秤应答：归零成功" }
            result.onFailure { activity.fail(sdkStatus, "秤应答", it) }
        }
    }

    private fun loadTasks() {
        taskStatus.text = "正在读取后台待打印任务…"
        activity.background({ activity.adapters.printTaskReporter.pending() }) { result ->
            result.onSuccess { tasks ->
                taskList.removeAllViews()
                // The list is cleared and refilled on each successful load, with one row per
                // pending task.
                tasks.forEach { taskList.addView(taskRow(it)) }
                taskStatus.text = if (tasks.isEmpty()) "后台没有待打印任务。" else "后台待打印任务 ${tasks.size} 个，可逐个重打。"
            }
            result.onFailure { activity.fail(taskStatus, "读取待打印任务失败", it) }
        }
    }

    /** 一个待打印任务：标签走标签机、小票走小票机，打印结果上报后台。 */
    private fun taskRow(task: PendingPrintTask): View = activity.run {
        val job = task.job
        // Any type other than RECEIPT is treated as a label.
        val kind = if (job.type == PrintType.RECEIPT) "小票" else "标签"
        val line = label("#${task.taskId} $kind · 订单 ${job.orderId} · ${job.productName ?: "—"} · ${job.status} ${job.message}", 13f, COLOR_BLACK)
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(6))
            addView(line, lp(0, -2, 1f))
            // lateinit lets the click handler refer to the button it belongs to, which only exists
            // once button() returns.
            lateinit var again: View
            again = button("重打", false) {
                line.text = "#${task.taskId} 正在重打$kind…"
                background({
                    // Receipts go to the receipt printer and everything else goes to the label
                    // printer.
                    val printed = if (job.type == PrintType.RECEIPT) adapters.receiptPrinterAdapter.print(job) else adapters.labelPrinterAdapter.print(job)
                    // The outcome is recorded whatever its status. If record throws, the whole
                    // background result fails, and the row shows 重打失败 even though print had
                    // returned.
                    adapters.printTaskReporter.record(task.taskId, printed)
                    printed
                }) { result ->
                    result.onSuccess {
                        line.text = "#${task.taskId} $kind · ${it.status} ${it.message}（结果已上报）"
                        // A task recorded as printed is no longer pending.
                        again.isEnabled = it.status != PrintStatus.PRINTED
                    }
                    result.onFailure { fail(line, "#${task.taskId} 重打失败", it) }
                }
            }
            addView(again)
        }
    }
}

/** 设备状态：自检（相机权限、AI、秤、打印机、类别映射）、结果上报后台，以及设备能力清单。 */
class DeviceStatusScreen(private val activity: MainActivity) {
    private val checkLines = activity.lines()
    private val checkStatus = activity.status("点「运行自检」检查本机设备。")
    /**
     * Set by each successful self-check and reused by report; it stays null until the first run.
     */
    private var lastChecks: List<DeviceCheckResult>? = null

    val root: View = activity.run {
        // The device catalog is read from adapters once, when the page is built, with one block
        // per entry.
        devicePage("设备状态", "自检、上报与设备清单",
            column(listOf(title("设备自检"),
                row(button("运行自检", true) { runChecks() }, button("上报后台", false) { report() }), checkStatus, checkLines)),
            column(listOf(title("设备清单")) + adapters.catalog.map { entry ->
                lines().apply {
                    addView(label("${entry.capability} · ${stateText(entry.state)}", 14f, COLOR_BLACK, true))
                    addView(label(entry.note, 12f, WARM_MUTED))
                }
            }))
    }

    /**
     * The when covers every DeviceIntegrationState as an expression, so a new state needs a text
     * here before this compiles.
     */
    private fun stateText(state: DeviceIntegrationState): String = when (state) {
        DeviceIntegrationState.MOCK_READY -> "Mock 就绪"
        DeviceIntegrationState.REAL_SDK_NOT_CONNECTED -> "真实 SDK 未接入"
        DeviceIntegrationState.REAL_SDK_CODE_READY_AWAITING_DEVICE -> "真实 SDK 已接入，待真机联调"
    }

    private fun runChecks() {
        checkStatus.text = "正在自检…"
        activity.background({ activity.adapters.deviceDiagnosticsAdapter.runChecks() }) { result ->
            result.onSuccess { checks ->
                lastChecks = checks
                checkLines.removeAllViews()
                // Results are grouped in a fixed order: pass, warning, fail. Each group gets a
                // heading with its count, even when the group is empty.
                listOf(
                    Triple(DeviceCheckStatus.PASS, "通过", COLOR_GREEN),
                    Triple(DeviceCheckStatus.WARNING, "警告", COLOR_ORANGE),
                    Triple(DeviceCheckStatus.FAIL, "失败", COLOR_RED),
                ).forEach { (status, name, color) ->
                    val group = checks.filter { it.status == status }
                    // Example: two passes and one failure give the headings 通过 PASS（2）, 警告
                    // WARNING（0） and 失败 FAIL（1）, each followed by its own lines.
                    checkLines.addView(activity.label("$name ${status.name}（${group.size}）", 14f, color, true), lp(-1, -2, top = activity.dp(8)))
                    group.forEach { checkLines.addView(activity.label("${it.capability}：${it.message}", 13f, COLOR_BLACK)) }
                }
                checkStatus.text = "自检完成：${checks.size} 项，可点「上报后台」。"
            }
            result.onFailure { activity.fail(checkStatus, "自检失败", it) }
        }
    }

    /** Reports the last self-check, or runs one first when there is none. */
    private fun report() {
        checkStatus.text = "正在上报自检结果…"
        // A self-check run here is reported but not kept in lastChecks.
        activity.background({
            (lastChecks ?: activity.adapters.deviceDiagnosticsAdapter.runChecks()).also { activity.adapters.deviceRuntimeReporter.report(it) }
        }) { result ->
            result.onSuccess { checkStatus.text = "已上报后台：${it.size} 项自检结果。" }
            result.onFailure { activity.fail(checkStatus, "上报失败", it) }
        }
    }
}

/** 设置：本机设备身份与所属仓库，可重新绑定。 */
class DeviceSettingsScreen(private val activity: MainActivity) {
    val root: View = activity.run {
        // The identity is read once, when the page is built, so these rows do not change until the
        // page is built again.
        val identity = DeviceIdentityStore(this).read()
        // Without a saved identity, a single line says so. Otherwise the warehouse id comes from
        // PosRuntimeAdapters.warehouseId rather than from the identity, while the name comes from
        // the identity, with a blank name shown as —.
        val rows = if (identity == null) {
            listOf("本机尚未保存设备身份。")
        } else {
            listOf(
                "设备编号  ${identity.deviceCode}",
                "机身序列号  ${identity.serialNumber}",
                "仓库  ${PosRuntimeAdapters.warehouseId(this)}",
                "仓库名称  ${identity.warehouseName.ifBlank { "—" }}",
            )
        }
        // The empty second column keeps the card at half width, since devicePage gives each column
        // equal weight.
        devicePage("设置", "本机身份与所属仓库",
            column(listOf(title("本机设备")) + rows.map { label(it, 14f, COLOR_BLACK) } + button("重新绑定", true) { showBinding(null) }),
            lines())
    }
}
