/*
 * Drives order search (订单查询), after-sales (售后) and arrivals (到货) on a signed-in app, and checks
 * each result on screen. Where a change must reach the backend, it also checks the result through
 * the activity's gateway. Work started by a tap finishes on other threads, so assertions on screen
 * text go through shows, which waits for every expected text.
 */
package com.quavadex.pos

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 订单查询, 售后 and 到货 from the app's start against the backend stand-in's seed. */
@RunWith(RobolectricTestRunner::class)
class AftersaleAndSearchTest {

    /** The app's calls run on threads: settles until every [expected] text shows. */
    private fun PosScreen.shows(vararg expected: String): PosScreen = until("${expected.toList()}") { expected.all { it in text() } }

    @Test
    fun `a completed order is found by keyword and reissued once, a second reissue is refused`() {
        // The search is by exact order number. The card must show the paid amount, the refund
        // state and the one open ticket of this order.
        val screen = PosScreen.signedIn().click("订单查询").type("订单号", "ZX0531A0014").click("查询")
        screen.shows("#ZX0531A0014", "配送", "实付 ¥96.68", "无退款", "工单 30000001 · 仅退款 · 商品质量问题 · ¥15.00 · 待审核")
        screen.click("免费补发").type("补发原因", "草莓压坏").click("确认补发")
        screen.shows("已创建免费补发单 ZX0531A0014-B1", "补发进行中")
        // The free reissue copy is numbered as the original plus -B1, and its remark is the
        // reissue label followed by the typed reason.
        val copy = screen.activity.adapters.gateway.fetchRecentOrders().single { it.orderNo == "ZX0531A0014-B1" }
        assertEquals("补发：草莓压坏", copy.remark)
        // A second reissue is refused while the first copy is still in progress, and the message
        // names that copy.
        screen.click("免费补发").click("确认补发")
        screen.shows("补发失败：订单 ZX0531A0014 已有进行中的补发单 ZX0531A0014-B1")
    }

    @Test
    fun `dates narrow the search, refunds and pending after-sales and pickups show, a bad date shows the backend's message`() {
        // 2900 minutes is 48 hours 20 minutes back, and only the calendar date of that moment is
        // kept. With the same day as start and end, the test expects exactly one order,
        // ZX0530A0015, and no sign of ZX0531A0014.
        val day = LocalDateTime.now().minusMinutes(2900).toLocalDate().toString()
        val screen = PosScreen.signedIn().click("订单查询").type("开始日期", day).type("结束日期", day).click("查询")
        screen.shows("找到 1 单", "#ZX0530A0015", "已退 ¥3.50", "工单 30000003 · 退货退款 · 商品不新鲜 · ¥38.47 · 已同意")
        assertFalse(screen.text(), "ZX0531A0014" in screen.text())
        // Both dates are cleared first so they do not narrow the next search. 507394 then finds an
        // order through its pickup code, shown as 507394 · 已提货, not through its order number.
        screen.type("开始日期", "").type("结束日期", "").type("订单号", "507394").click("查询")
        screen.shows("#ZX0601A0011", "自提", "鲜丰生鲜·文三路中心店", "507394 · 已提货")
        // The screen does not reject the slashed date itself. The message shown is the backend's,
        // and it names the dateFrom parameter.
        screen.type("开始日期", "2025/06/01").click("查询").shows("查询失败：dateFrom 应为 yyyy-MM-dd")
    }

    @Test
    fun `after-sales count by status, filter, and approving a refund-only ticket refunds the order`() {
        val screen = PosScreen.signedIn().click("售后")
        // The status counts add up to the total: 1 + 2 + 0 + 1 + 1 = 5.
        screen.shows("全部 5", "待审核 1", "已同意 2", "已验收 0", "已退款 1", "已拒绝 1")
        screen.click("工单 30000001").shows("商品质量问题", "草莓有三四颗压坏发霉了",
            "https://img.pos-vendor.example/aftersale/30000001-1.jpg", "丹东草莓", "实付 ¥96.68")
        // Approving a refund-only ticket refunds its amount straight away. Pending drops from 1 to
        // 0, refunded rises from 1 to 2, and the refunded amount shows ¥15.00.
        screen.click("同意").shows("已同意售后，退款 ¥15.00 原路退回", "待审核 0", "已退款 2", "已退金额\n¥15.00")
        // 1500 cents is ticket 30000001's ¥15.00, read back from the backend rather than from the
        // screen.
        assertEquals(1500L, screen.activity.adapters.gateway.fetchCompletedOrders("ZX0531A0014").single().refundAmountCent)
        // Tapping a status chip filters the list to that status, so the approved ticket 30000001
        // is no longer listed.
        screen.click("已拒绝 1").shows("已拒绝：1 张工单", "工单 30000005")
        assertFalse(screen.text(), "工单 30000001" in screen.text())
    }

    @Test
    fun `a return's pickup is recalled only when no rider is on the way, cancelled, and the delivered goods fail verification`() {
        val screen = PosScreen.signedIn().click("售后").click("工单 30000002")
        // Ticket 30000002 already has a rider on the way, so recalling one is refused. After the
        // pickup is cancelled, the recall succeeds and the rider state returns.
        screen.shows("骑手上门取件中").click("重新呼叫骑手").shows("呼叫骑手失败：取件骑手已在途，无需重新呼叫")
        screen.click("取消取件").shows("已取消取件骑手", "未在取件")
        screen.click("重新呼叫骑手").shows("已重新呼叫骑手上门取件", "骑手上门取件中")
        // Failing the check on a delivered return rejects the ticket: approved goes from 2 to 1,
        // rejected from 1 to 2, and the typed note becomes the rejection reason.
        screen.click("工单 30000003").shows("退货已送达门店").type("验收说明", "带鱼无异味").click("验收不通过")
        screen.shows("已驳回退货：带鱼无异味", "已同意 1", "已拒绝 2", "拒绝原因\n带鱼无异味")
    }

    @Test
    fun `an arrival sheet shows its lines and totals and is confirmed once`() {
        val screen = PosScreen.signedIn().click("到货")
        // The sheet shows its lines and its totals: 82 pieces, 6 linked orders and a supply total
        // of ¥390.00.
        screen.shows("ARV-A01 · 早班 07:00", "杭州绿源蔬菜合作社", "西红柿", "×40", "¥2.10", "共 82 件 · 关联 6 单", "供货合计 ¥390.00")
        screen.click("确认到货").shows("到货单 ARV-A01 已确认到货：收货时间", "关联 6 单。", "确认结果\n已确认到货 · 关联 6 单")
        // The confirmed state is read back through the gateway, not only from the screen.
        assertEquals("已确认到货", screen.activity.adapters.gateway.fetchArrivalSheets().single { it.batchNo == "ARV-A01" }.statusText)
        // ARV-A02 is already confirmed, so confirming it again fails with the backend's message.
        screen.click("ARV-A02").click("确认到货").shows("确认到货失败：到货单 ARV-A02 已确认到货")
    }
}
