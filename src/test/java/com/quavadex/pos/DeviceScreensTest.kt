/*
 * Exercises the device screens: AI activation, scale port setup, self-check, print task retry and
 * settings. The scale port is the file /dev/ttySC10, whose lines read as gross, tare and net, a
 * unit and a stability word. The printer writes into the folder named by the hprt.printer.dir
 * property. tearDown deletes the port file and clears that property after every test, so one
 * test's frame or printer folder does not carry into the next.
 */
package com.quavadex.pos

import com.quavadex.pos.device.AiCatalogSyncAdapter
import com.quavadex.pos.domain.AiCatalogSyncResult
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {
    private val port = File("/dev/ttySC10")

    @After
    fun tearDown() {
        port.delete()
        System.clearProperty("hprt.printer.dir")
    }

    /** A printer "folder" that is a plain file: the printer cannot open it. */
    private fun jammedPrinter() = System.setProperty("hprt.printer.dir", Files.createTempFile("jam", "").toString())

    @Test
    fun activationRefusesAnEmptyCodeAndEndsAtTheVendorsRefusal() {
        // With no code typed, the app refuses before activating. The typed code then reaches the
        // vendor SDK, its refusal code 1 is shown, and the status stays 未激活.
        val screen = PosScreen.signedIn().click("AI 激活").until("激活状态：未激活")
        screen.click("激活").until("激活未完成：请输入厂家提供的一次性 AI 激活码")
        screen.type("激活码", "7K2M-9QAB-4D").click("激活").until("激活未完成：汉印 AI 激活失败：厂家返回码 1")
        assertTrue(screen.text().contains("激活状态：未激活"))
    }

    @Test
    fun mappingSyncShowsTheBackendsMappingsAndOffersItsActivationCode() {
        // The adapter installed at sign-in returns 5 mappings and no activation code.
        val screen = PosScreen.signedIn().click("AI 激活").click("从后端同步").until("已从后端同步 5 个 AI 类别映射；后端未下发激活码。")
        assertTrue(screen.text().contains("映射数量  5 个\n同步时间  "))
        assertTrue(screen.text().contains("来源  BACKEND"))
        val activity = screen.activity
        // Replacing the sync adapter with copy on the live activity makes the next tap use the new
        // one. That adapter returns an activation code, which the screen puts into the activation
        // field.
        activity.adapters = activity.adapters.copy(aiCatalogSyncAdapter = AiCatalogSyncAdapter {
            AiCatalogSyncResult(5, 0, "BACKEND", "已同步", aiActivationCode = "HANDED-OUT-1")
        })
        screen.click("从后端同步").until("已同步；后端下发了激活码，已填入激活框")
        assertTrue(screen.text().contains("[厂家一次性激活码: HANDED-OUT-1]"))
    }

    @Test
    fun selfCheckSeparatesTheOutcomesReportsThemAndListsTheCatalog() {
        // With the printer folder a plain file and a stable 1.250 kg frame, the five checks split
        // into 2 PASS, 2 WARNING and 1 FAIL.
        jammedPrinter()
        port.writeText("1.250 0.000 1.250 kg Stable\n")
        val screen = PosScreen.signedIn().click("实机联调").type("秤口路径", port.path).click("保存秤口").until("已保存秤口").click("设备状态")
        assertTrue(screen.text().contains("电子秤 · 真实 SDK 已接入，待真机联调\n汉印 Scale&Print V2.020，串口 /dev/ttySC10"))
        screen.click("运行自检").until("自检完成：5 项")
        val text = screen.text()
        val pass = text.indexOf("通过 PASS（2）")
        val warning = text.indexOf("警告 WARNING（2）")
        val fail = text.indexOf("失败 FAIL（1）")
        // The groups appear in the order pass, warning, fail. Each substring then spans one group,
        // so each message is checked under the right heading.
        assertTrue(text, pass in 0 until warning && warning < fail)
        assertTrue(text.substring(pass, warning).contains("称重串口：已读取毛重 1250g、皮重 0g，重量稳定"))
        assertTrue(text.substring(warning, fail).contains("AI 激活：设备尚未激活"))
        assertTrue(text.substring(fail).contains("标签打印机：无法打开汉印标签打印机"))
        screen.click("上报后台").until("已上报后台：5 项自检结果。")
    }

    @Test
    fun scalePortIsProbedSavedAndAnswersTareAndZero() {
        port.writeText("1.250 0.000 1.250 kg Stable\n")
        // Auto-probe reports a hit once it reads weight data from a port.
        val screen = PosScreen.signedIn().click("实机联调").click("自动探测").until("已收到重量数据，命中")
        // /tmp/ttySC10 does not exist, so saving that path fails with the path in the message.
        screen.type("秤口路径", "/tmp/ttySC10").click("保存秤口").until("保存秤口失败：/tmp/ttySC10")
        screen.type("秤口路径", port.path).click("保存秤口").until("已保存秤口 /dev/ttySC10，设备适配器已按新秤口重建。")
        // Tare takes the current 1250 g gross as tare. Zeroing is then refused because the scale
        // is in tare mode.
        screen.click("去皮").until("秤应答：去皮成功，皮重 1250 g")
        screen.click("归零").until("秤应答：归零失败：当前处于去皮模式")
        // After a near-zero frame is appended, zeroing succeeds, and the port's last line then
        // reads all zeros.
        port.appendText("0.004 0.000 0.004 kg Stable\n")
        screen.click("归零").until("秤应答：归零成功")
        assertEquals("0.000 0.000 0.000 kg Stable", port.readLines().last())
    }

    @Test
    fun aPendingReceiptIsPrintedAgainAndItsResultRecorded() {
        // The receipt print after verification fails because the printer folder is a file, which
        // leaves one backend print task marked FAILED.
        jammedPrinter()
        val screen = PosScreen.signedIn().click("自提核销").type("6 位取货码", "381526").click("查询").until("可核销")
        screen.click("确认核销").until("小票打印失败")
        screen.click("实机联调").until("后台待打印任务 1 个")
        assertTrue(screen.text().contains(Regex("#\\d+ 小票 · 订单 10000010 · .* · FAILED 汉印小票打印失败")))
        val folder = Files.createTempDirectory("printed").toFile()
        // Pointing the property at a real folder before 重打 lets the retry print exactly one PNG
        // and report its result. A refresh then finds no pending task.
        System.setProperty("hprt.printer.dir", folder.path)
        screen.click("重打").until("PRINTED 汉印小票打印成功（56mm 标签纸）（结果已上报）")
        assertEquals(listOf("label-0001.png"), folder.list()!!.toList())
        screen.click("刷新").until("后台没有待打印任务。")
    }

    @Test
    fun settingsShowThisDeviceAndBindAgain() {
        val screen = PosScreen.signedIn().click("设置")
        // Device number, body serial, warehouse id and warehouse name each appear on their own
        // line in this order.
        assertTrue(screen.text().contains("设备编号  POS-WS-01\n机身序列号  5F3A9C2E7B1D4A68\n仓库  warehouse-central-001\n仓库名称  鲜丰生鲜·文三路中心店"))
        // Binding again with a code goes back through to the cashier screen, and the device number
        // stays the same.
        screen.click("重新绑定").type("12 位绑定码", "3F9A1C7E2B40").click("用绑定码绑定").until("收银员 cashier01")
        assertTrue(screen.click("设置").text().contains("设备编号  POS-WS-01"))
    }
}
