/*
 * Covers binding, cashier sign-in and sign-out, pickup verification with its receipt and shift
 * count, the shift handover and the cloud receipt reprint. Unlike the waiting helpers in the other
 * tests, shows here reads the screen once per line and prints the whole text on failure.
 */
package com.quavadex.pos

import com.quavadex.pos.device.PosAccountSessionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun PosScreen.shows(vararg lines: String) = lines.forEach { line ->
        assertTrue("expected '$line' on screen:\n${text()}", text().contains(line))
    }

    @Test
    fun bindsByCodeAfterTheFormRefusesABadOne() {
        PosScreen.freshBackend()
        // An unregistered serial cannot bind in one tap, and a 5-character code fails the
        // 12-character check. The lowercase form of a valid code is accepted.
        val screen = PosScreen.launch("UNLISTED-SERIAL")
        screen.click("一键绑定").shows("未在后台登记")
        screen.type("12 位绑定码", "12345").click("用绑定码绑定").shows("绑定码应为 12 位数字或大写字母")
        screen.type("12 位绑定码", "3f9a1c7e2b40").click("用绑定码绑定").shows("收银员登录", "绑定成功")
    }

    @Test
    fun signsInRefreshesAtStartAndSignsOut() {
        PosScreen.freshBackend()
        val screen = PosScreen.launch(PosScreen.SEED_SERIAL).click("一键绑定")
        screen.click("登录").shows("登录失败")
        // A wrong password shows the backend's HTTP 401 in the failure text.
        screen.type("收银员账号", "cashier01").type("密码", "wrong").click("登录").shows("（HTTP 401")
        screen.type("密码", "xianfeng01").click("登录").shows("收银员 cashier01", "自提核销")
        val sessions = PosAccountSessionStore(screen.activity)
        // The stored token is read right after sign-in so it can be compared after a relaunch.
        val firstToken = sessions.accessToken()

        // Launching again with the same serial keeps the cashier signed in but replaces the stored
        // access token.
        PosScreen.launch(PosScreen.SEED_SERIAL).shows("收银员 cashier01")
        assertNotEquals(firstToken, sessions.accessToken())

        screen.click("退出").shows("收银员登录", "已退出登录")
        // Signing out clears the stored access token.
        assertNull(sessions.accessToken())
    }

    @Test
    fun verifiesAPickupPrintsItsReceiptAndCountsTheShift() {
        val screen = PosScreen.signedIn().click("自提核销")
        // A 5-digit code is refused, and the message gives its current length.
        screen.type("6 位取货码", "12345").click("查询").shows("当前 5 位")
        screen.type("6 位取货码", "381526").click("查询").shows("可核销", "¥11.98")
        screen.click("确认核销").shows("核销成功", "小票打印成功", "当班 核销 1")
        // The receipt is the first PNG in the app's hprt-printer folder.
        assertTrue(File(screen.activity.filesDir, "hprt-printer/label-0001.png").isFile)
        assertEquals(1, screen.activity.recentPickupVerifies.size)

        // A verified pickup code cannot be used again.
        screen.type("6 位取货码", "381526").click("查询").shows("已核销，取货码不可重复使用")
    }

    @Test
    fun aScannedPickupCodeIsQueried() {
        val screen = PosScreen.signedIn().click("自提核销").click("扫码")
        screen.click("确认")
        // Confirming with nothing scanned leaves the scan dialog open.
        assertTrue(screen.dialog() != null)
        // A product barcode is cut to the input's 6 characters and queried like typed input.
        screen.scan("6902183005503").shows("查询失败：没有找到 690218 对应的订单")
        screen.click("扫码").scan("ZXS:F:1:381526").shows("订单 #ZX0601A0010 可核销")
        // A scanned pickup code is queried and the dialog closes.
        assertNull(screen.dialog())
    }

    @Test
    fun shiftSummaryResetsOnConfirmation() {
        val screen = PosScreen.signedIn().click("自提核销").type("6 位取货码", "381526").click("查询").click("确认核销")
        screen.click("交班").shows("自提核销  1 单")
        // Resetting the shift zeroes both the handover summary and the header count.
        screen.click("交班重置").click("确认交班").shows("自提核销  0 单", "当班 核销 0")
    }

    @Test
    fun reprintsACloudReceiptByOrderNumber() {
        val screen = PosScreen.signedIn().click("补打小票")
        // Without an order number, the backend's orderNo message is shown.
        screen.click("云打印补打").shows("补打失败：orderNo is required")
        screen.type("订单号", "ZX0531A0014").click("云打印补打").shows("补打已发送")
    }
}
