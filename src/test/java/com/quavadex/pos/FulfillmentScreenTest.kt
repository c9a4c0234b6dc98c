/*
 * Drives the fulfilment workspace (履约称重) from sign-in. It covers loading an order by a typed or
 * scanned code, checking piece items, weighing in the dialog, settling, printing labels and the
 * receipt. Before every test, the scale file /dev/ttySC7 holds a stable 0.480 kg frame,
 * ScalePortStore is saved with that path, and printing goes to a temporary folder. Afterwards the
 * file is deleted and the property cleared. scale rewrites the whole file, so it holds only the
 * latest frame.
 */
package com.quavadex.pos

import android.view.View
import android.widget.Button
import com.quavadex.pos.device.ScalePortStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The fulfilment workspace (履约称重) and its weigh dialog, from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FulfillmentScreenTest {
    /**
     * TemporaryFolder gives each test an empty folder, so the file counts below start from zero.
     */
    @get:Rule val printed = TemporaryFolder()
    private val port = File("/dev/ttySC7")

    @Before fun devices() {
        scale("0.480 0.000 0.480 kg Stable")
        // The port is saved before any screen is opened.
        ScalePortStore(RuntimeEnvironment.getApplication()).save(port.path)
        System.setProperty("hprt.printer.dir", printed.root.path)
    }

    @After fun unplug() {
        port.delete()
        System.clearProperty("hprt.printer.dir")
    }

    private fun scale(frame: String) = port.writeText("$frame\n")

    /**
     * Loads the order for code and waits until an item is marked as current.
     */
    private fun workspace(code: String): PosScreen =
        PosScreen.signedIn().click("履约称重").type("履约码", code).click("载入订单").until("▶ 当前")

    /** The weigh dialog's 确认称重 button. */
    private fun PosScreen.confirmButton(): Button = ArrayList<View>().also {
        // findViewsWithText collects the dialog's views whose text matches. single fails unless
        // exactly one is found, and dialog() must be showing.
        dialog()!!.window!!.decorView.findViewsWithText(it, "确认称重", View.FIND_VIEWS_WITH_TEXT)
    }.single() as Button

    @Test fun loadsTypedScannedAndHandedOverCountingTheOrderOnce() {
        // An empty code is refused before any call. FC3E7D9K is refused by the backend with its
        // own message, and the screen stays waiting.
        val screen = PosScreen.signedIn().click("履约称重").click("载入订单").until("载入订单失败：请输入或扫描履约码")
        screen.type("履约码", "FC3E7D9K").click("载入订单").until("载入订单失败：Order is not assigned to this warehouse")
        assertTrue(screen.text().contains("等待载入订单"))
        screen.click("扫码").scan("FC7K2M9Q").until("已载入订单 #ZX0601A0001（3 项商品）")
        assertTrue(screen.text().contains("▶ 当前 · 西红柿\n约500g/份 · 称重 预估 1000 g · 未称重"))
        assertTrue(screen.text().contains("光明纯牛奶\n250ml×12盒 · 计件 ×1 · 已核验 0/1"))
        // Opening the loaded code again keeps the online count at 1; only a different order moves
        // it to 2.
        screen.activity.openFulfillment("FC7K2M9Q")
        screen.until("已载入订单 #ZX0601A0001").until("当班 核销 0 · 线上 1")
        screen.activity.openFulfillment("FC3T8W1R")
        screen.until("当班 核销 0 · 线上 2")
    }

    @Test fun pieceItemsByScanManuallyOutOfStockAndReopened() {
        val screen = workspace("FC3T8W1R")
        // A barcode that does not match the current item is reported and leaves its count at 0/1.
        screen.click("扫码核验").scan("6902183005503").until("条码 6902183005503 与「农家土鸡蛋」不符，未计数。")
        assertTrue(screen.text().contains("▶ 当前 · 农家土鸡蛋\n30枚/盒 · 计件 ×1 · 已核验 0/1"))
        screen.click("扫码核验").scan("6971234560018").until("条码 6971234560018 核验通过")
        // After the eggs pass, the water is current, and a manual confirm counts one of its two
        // pieces.
        screen.click("手动确认").until("▶ 当前 · 农夫山泉饮用水\n550ml · 计件 ×2 · 已核验 1/2")
        // Sold out ends the item without its second piece and moves on to the tofu.
        screen.click("售罄").until("农夫山泉饮用水\n550ml · 计件 ×2 · 售罄")
        screen.click("手动确认").until("卤水嫩豆腐\n400g/盒 · 计件 ×1 · 已核验 1/1 · 完成")
        assertTrue(screen.text().contains("全部商品已处理"))
        // Reopening starts over from the first item with its count reset, and the all-done notice
        // goes away.
        screen.click("重新处理").until("▶ 当前 · 农家土鸡蛋\n30枚/盒 · 计件 ×1 · 已核验 0/1")
        assertFalse(screen.text().contains("全部商品已处理"))
    }

    @Test fun weighDialogShowsLiveWeightAndRefusesBadWeighings() {
        val screen = workspace("FC7K2M9Q")
        // An unstable 0.700 kg frame shows live in the dialog. Weighing is refused until AI or the
        // cashier confirms the item, and then until the weight is stable.
        scale("0.700 0.000 0.700 kg Unstable")
        screen.click("称重").until("毛重 0.700 kg   皮重 0.000 kg   净重 0.700 kg").until("○ 重量未稳定")
        screen.click("AI 识别").until("AI 识别失败：汉印 AI 尚未激活")
        screen.click("AI 学习").until("AI 学习失败：汉印 AI 尚未激活")
        screen.click("称重").until("称重失败：Confirm the AI candidate before weighing")
        screen.click("人工确认").until("收银员已确认为订单商品 西红柿")
        screen.click("称重").until("称重失败：Weight is unstable; do not submit")
        scale("0.050 0.000 0.050 kg Stable")
        // A 50 g frame is tared, which leaves net 0 g, and weighing is refused because no goods
        // are detected.
        screen.until("毛重 0.050 kg").click("去皮").until("去皮完成：皮重 50 g").click("称重").until("未检测到商品重量（净重 0g）")
        scale("0.530 0.050 0.480 kg Stable")
        // The next frame carries tare 50 g and net 480 g, which the dialog asks to confirm.
        screen.until("毛重 0.530 kg").click("称重").until("= 净重 0.480 kg，请确认。").until("● 重量稳定")
        assertTrue(screen.confirmButton().isEnabled)
        // An unstable frame disables 确认称重. 提前提交本件 still sends this weighing to the backend early.
        scale("0.530 0.050 0.480 kg Unstable")
        screen.until("○ 重量未稳定")
        assertFalse(screen.confirmButton().isEnabled)
        screen.click("提前提交本件").until("本件称重已提前提交后台。")
        scale("0.530 0.050 0.480 kg Stable")
        // Once stable again, confirming records 480 g against the 1000 g estimate and moves on to
        // the next weighed item.
        screen.until("● 重量稳定").click("确认称重").until("约500g/份 · 称重 预估 1000 g · 已称重 480 g · 已确认")
        assertTrue(screen.text().contains("▶ 当前 · 精品五花肉"))
    }

    @Test fun fulfilsTheOrderSettlesPrintsLabelsAndReceipt() {
        val screen = workspace("FC7K2M9Q")
        screen.click("称重").until("● 重量稳定").click("人工确认").click("称重").until("请确认").click("确认称重")
        // The product's preset tare of 15 g is used, so the 0.480 kg gross gives net 480 − 15 =
        // 465 g.
        screen.until("▶ 当前 · 精品五花肉").click("称重").until("● 重量稳定").click("商品预设皮重").until("皮重 0.015 kg")
        screen.click("人工确认").click("称重").until("净重 0.465 kg，请确认").click("确认称重")
        screen.until("▶ 当前 · 光明纯牛奶").click("手动确认").until("全部商品已处理")
        // Settle-only (仅结算) settles on the backend without printing, so the folder is still empty.
        screen.click("仅结算").until("（仅结算）").until("后台结算")
        assertEquals(0, printed.root.list()!!.size)
        // Submitting prints one label per weighed item, 2 of 2.
        screen.click("提交称重并打印标签").until("标签 2/2 张已打印")
        assertTrue(screen.text().contains("西红柿：实重 480 g"))
        assertTrue(screen.text().contains("精品五花肉：实重 465 g"))
        screen.click("打印小票").until("小票已打印")
        screen.click("补打失败标签").until("没有打印失败的标签。")
        // The two labels plus the receipt make three files, numbered in print order. With no
        // failed label, the reprint adds nothing.
        assertEquals(listOf("label-0001.png", "label-0002.png", "label-0003.png"), printed.root.list()!!.sorted())
    }
}
