/*
 * Checks the orders board: status chips and counts, order cards, the actions each order state
 * offers, and the flows for dispatch, rider, delivery cancel, refund, hub receipt, weigh
 * difference and cancellation. order reads the backend's state through the activity's gateway, so
 * each action is checked both on screen and behind it. actions opens an order and keeps only the
 * screen lines that are action labels, in screen order.
 */
package com.quavadex.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The orders board and the actions on an order, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OrdersScreenTest {
    /**
     * JUnit creates a new instance for each test, so every test starts from a new sign-in and
     * waits for the first card.
     */
    private val screen = PosScreen.signedIn().until("外卖 1 号")
    /**
     * A getter, so it reads the activity's current adapters each time.
     */
    private val gateway get() = screen.activity.adapters.gateway

    /** The backend's view of one order, read through the app's gateway. */
    private fun order(id: Long) = gateway.fetchRecentOrders().first { it.id == id.toString() }

    /** Waits until [expected] shows, then returns the screen's text. */
    private fun PosScreen.see(expected: String): String = until(expected).text()

    private fun actions(orderNo: String): List<String> =
        screen.click(orderNo).see("#$orderNo\n").lines().filter { it in ACTIONS }

    @Test
    fun boardShowsCardsStatsChipsAndTodayAndTheDispatchView() {
        val text = screen.text()
        // These are the starting chip counts, which later steps change: for example, 待发单 goes from
        // 6 to 7 after a hub receipt and 配送中 from 3 to 4 after a dispatch.
        listOf("全部 16", "待处理 5", "待发单 6", "配送中 3", "自提 2", "异常 0", "已退款 1").forEach { assertTrue(it, it in text) }
        val t = gateway.fetchTodayStats()
        // The today line is built from the gateway's own stats using yuan, so the check is about
        // layout and formatting, not fixed amounts.
        assertTrue("今日 ${t.orderCount} 单 · 销售 ${yuan(t.salesCent)} · 会员 ${yuan(t.memberCent)} · 退款 ${yuan(t.refundCent)}" in text)
        assertTrue("外卖 9 号 · #ZX0601A0009\n配送\n会员 · 吴先生 · 131****8888\n精品五花肉 ×2、农家土鸡蛋 ×1\n实付 ¥98.50\n" +
            "已支付 · 已发单 · 已称重 · 配送中\n骑手 赵师傅 · 15800001234" in text)
        // A partly refunded card shows both the paid and the refunded amounts.
        assertTrue("实付 ¥57.78 · 已退 ¥3.50" in text)

        // The 自提 chip lists only pickup orders, each with its pickup code.
        val pickup = screen.click("自提 2").text()
        assertTrue("#ZX0601A0010" in pickup && "自提 381526" in pickup && "#ZX0601A0011" in pickup)
        assertFalse("#ZX0601A0001" in pickup)

        // The delivery view lists orders waiting for or in delivery and offers map dispatch.
        val ship = screen.click("配送").see("配送 · 待发单 / 配送中")
        assertTrue("地图派单" in ship && "#ZX0601A0003" in ship && "#ZX0601A0009" in ship)
        assertFalse("#ZX0601A0001" in ship || "#ZX0601A0010" in ship)
    }

    @Test
    fun eachStateOffersOnlyItsActions() {
        // 退款 comes last for every state. Orders with delivery under way, a completed order and a
        // picked-up order offer no 门店取消. Hub, cancel-request and weigh-difference orders add their
        // own actions.
        assertEquals(listOf("履约/称重", "门店取消", "退款"), actions("ZX0601A0001"))
        assertEquals(listOf("发单", "门店取消", "退款"), actions("ZX0601A0003"))
        assertEquals(listOf("取消配送", "骑手位置", "跑腿详情", "退款"), actions("ZX0601A0009"))
        assertEquals(listOf("跑腿详情", "退款"), actions("ZX0531A0014"))
        assertEquals(listOf("履约/称重", "确认收货", "门店取消", "退款"), actions("ZX0601A0013"))
        assertEquals(listOf("履约/称重", "同意取消", "拒绝取消", "门店取消", "退款"), actions("ZX0601A0012"))
        assertEquals(listOf("履约/称重", "差价不退", "门店取消", "退款"), actions("ZX0601A0017"))
        assertEquals(listOf("门店取消", "退款"), actions("ZX0601A0010"))
        assertEquals(listOf("退款"), actions("ZX0601A0011"))
        screen.click("ZX0601A0001").click("履约/称重")
        // 履约/称重 leaves the board.
        assertFalse("订单看板" in screen.text())
    }

    @Test
    fun dispatchPicksAQuoteShowingWalletAndRecommendation() {
        screen.click("ZX0601A0003").click("发单")
        val quotes = screen.see("DADA · ¥6.00")
        // The quote list shows the delivery wallet's state, balance and arrears, along with which
        // carriers are or are not recommended.
        assertTrue("跑腿钱包：已开通 · 余额 ¥200.00 · 欠费 ¥0.00" in quotes && "未推荐货拉拉" in quotes && "SHUNFENG · ¥8.00" in quotes)
        // Picking a quote dispatches it. 配送中 rises from 3 to 4, and the backend's express status
        // is ALLOCATION, shown as waiting for a rider.
        screen.click("DADA · ¥6.00").see("已发单 #ZX0601A0003：DADA · 运单 DADA")
        screen.see("配送中 4")
        assertEquals("ALLOCATION", order(10000003).expressStatus)
        assertTrue("待骑手接单 · 已派单 0 分钟" in screen.text())
    }

    @Test
    fun riderCourierDetailAndCancelDeliveryWithItsFee() {
        screen.click("ZX0601A0009").click("骑手位置")
        // The rider sheet shows the rider's coordinates.
        assertTrue("位置 120.163, 30.295" in screen.see("骑手 赵师傅 · 15800001234"))
        screen.click("关闭").click("跑腿详情")
        val detail = screen.see("配送轨迹")
        assertTrue("运单 DADA0601000901 · 配送中" in detail && "实付运费 ¥6.00 · 顾客运费 ¥5.00" in detail && "取货中  取货中" in detail)
        screen.click("关闭").click("取消配送").type("取消配送原因", "顾客改约").click("确认取消配送")
        // Cancelling the delivery deducts a ¥2.00 fee, flags the order as delivery-cancelled and
        // moves it into the 异常 chip.
        screen.see("已取消配送 #ZX0601A0009（运单 DADA0601000901 · CANCELLED），扣减运费 ¥2.00")
        assertTrue(order(10000009).deliveryCancelled)
        assertTrue("异常 1" in screen.see("配送已取消"))

        // Sent again with one carrier, cancelled and sent again: each quote request has ids of its own, so a new waybill.
        fun dispatch() = screen.click("ZX0601A0009").click("发单").click("DADA · ").see("已发单 #ZX0601A0009").let { order(10000009).carrierOrderNo!! }
        val first = dispatch()
        screen.click("ZX0601A0009").click("取消配送").click("确认取消配送").see("已取消配送 #ZX0601A0009（运单 $first")
        // Dispatching again gets a new carrier order number and clears the cancelled flag.
        assertNotEquals(first, dispatch())
        assertFalse(order(10000009).deliveryCancelled)
    }

    @Test
    fun refundPastTheLimitFailsThenItemsThenTheWholeOrder() {
        screen.click("ZX0601A0002").click("退款")
        assertTrue("卤水嫩豆腐 400g/盒 ×1 · 实付 ¥3.50 · 已退 ¥0.00 · 可退 ¥3.50" in screen.see("实付 ¥49.40 · 已退 ¥0.00 · 在途 ¥0.00 · 可退 ¥49.40"))
        // A per-item refund is capped at what that item has left: ¥5.00 against ¥3.50 fails, and
        // the order's refund stays 0.
        screen.type("卤水嫩豆腐", "5").click("按商品退款").see("退款失败：「卤水嫩豆腐」最多可退 ¥3.50，本次申请 ¥5.00")
        assertEquals(0L, order(10000002).refundAmountCent)
        assertTrue("已退款 1" in screen.text())

        // ¥3.50 refunds the item in full, stored in cents as 350, and 已退款 rises from 1 to 2.
        screen.type("卤水嫩豆腐", "3.5").type("退款原因", "缺货").click("按商品退款").see("退款 #ZX0601A0002：已退款 ¥3.50，原路退回顾客")
        screen.see("已退款 2")
        assertEquals(350L, order(10000002).refundAmountCent)

        // What remains is 49.40 − 3.50 = ¥45.90, and refunding all of it turns the order to
        // REFUNDED.
        screen.click("退款").see("可退 ¥45.90")
        screen.click("整单退款 ¥45.90").see("已退款 ¥45.90，原路退回顾客（订单已全额退款）")
        assertEquals("REFUNDED", order(10000002).orderStatus)
    }

    @Test
    fun hubReceiptListsTheDeliveryAndWeighDifferenceIsKept() {
        // The hub order shows the delivery note and no photo. Confirming receipt clears hubPending
        // and moves the order into 待发单, from 6 to 7.
        screen.click("ZX0601A0013").click("确认收货")
        assertTrue("送达照片：无" in screen.see("送达备注：车厘子 2 盒已送到门店后仓，冷藏"))
        screen.click("确认收货").see("已确认收到 果多多进口水果供应链 的送货，订单 ZX0601A0013 可继续履约")
        assertFalse(order(10000013).hubPending)
        screen.see("待发单 7")

        // Accepting the weigh difference makes the order READY_TO_DISPATCH, and 待发单 goes from 7 to
        // 8.
        screen.click("ZX0601A0017").click("差价不退").see("已确认称重差价 ¥1.20 不退款，订单进入待发单")
        assertEquals("READY_TO_DISPATCH", order(10000017).fulfillmentStatus)
        screen.see("待发单 8")
    }

    @Test
    fun cancelRequestApprovedAndStoreCancelAfterConfirmation() {
        // Approving the customer's cancel request refunds the whole order and sets it to
        // CANCELLED.
        screen.click("ZX0601A0012").click("同意取消").see("已同意取消，整单退款 ¥58.70 原路退回")
        assertEquals("CANCELLED", order(10000012).orderStatus)

        screen.click("ZX0601A0002").click("门店取消")
        screen.see("确定取消订单 #ZX0601A0002 吗？取消后整单退款给顾客。")
        // The store cancel first asks for confirmation, so the order stays PAID until 确认取消订单 is
        // tapped.
        assertEquals("PAID", order(10000002).orderStatus)
        screen.click("确认取消订单").see("订单 ZX0601A0002 已取消，整单退款 ¥49.40 原路退回")
        assertEquals("CANCELLED", order(10000002).orderStatus)
    }

    @Test
    fun aQuoteTakenMeanwhileShowsTheBackendMessageAndLeavesTheBoard() {
        screen.click("ZX0601A0004").click("发单").see("UU · ¥7.00")
        // Another till dispatches the order while this one picks a quote.
        gateway.dispatchDelivery("10000004", gateway.fetchDeliveryQuotes("10000004").quotes.first().quoteId)
        // The screen's pick fails with the backend's message.
        val failed = screen.click("UU · ¥7.00").see("发单失败：订单 ZX0601A0004 已在配送中（DADA")
        assertTrue("待发单 6" in failed && "配送中 3" in failed)
        // The backend kept the first dispatch: the order's carrier order number starts with the
        // carrier named in that message.
        assertEquals("DADA", order(10000004).carrierOrderNo!!.take(4))
    }

    private companion object {
        /**
         * Every label an order sheet can offer; actions keeps only the screen lines that equal one
         * of these.
         */
        val ACTIONS = setOf("履约/称重", "差价不退", "发单", "取消配送", "骑手位置", "跑腿详情", "确认收货", "同意取消", "拒绝取消", "门店取消", "退款")
    }
}
