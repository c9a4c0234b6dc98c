/*
 * Tests map dispatch by finding PinMarkerView pins in the activity's view tree and reading the
 * DispatchMapCanvasPoint stored in each pin's tag. Tapping pins builds an ordered pick of at most
 * three orders, and 联单发单 dispatches them together. The last test feeds a canvas through the pin
 * click listener's own fields to check that an answer to an older request is ignored.
 */
package com.quavadex.pos

import android.view.View
import android.view.ViewGroup
import com.quavadex.pos.domain.DispatchMapCanvas
import com.quavadex.pos.domain.DispatchMapCanvasPoint
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispatchMapTest {
    /**
     * Waits until the first fetch has drawn pins, so every test starts with the map loaded.
     */
    private val screen = PosScreen.signedIn().click("地图派单").also { it.until { pins(it).isNotEmpty() } }

    /**
     * Walks the view tree depth first and collects the leaf views that are PinMarkerView, in
     * layout order.
     */
    private fun pins(s: PosScreen = screen, v: View = s.activity.window.decorView): List<View> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { pins(s, v.getChildAt(it)) } else listOfNotNull(v as? PinMarkerView)

    /**
     * Null when no pin carries the order number, which is how the tests see an order leave the map
     * after dispatch.
     */
    private fun point(no: String) = pins().map { it.tag as DispatchMapCanvasPoint }.singleOrNull { it.orderNo == no }

    /** Taps the pin of [no] and waits for the refetched map to answer. */
    private fun tap(no: String, done: () -> Boolean) {
        // single fails if the order has no pin or more than one.
        pins().single { (it.tag as DispatchMapCanvasPoint).orderNo == no }.performClick()
        screen.until(done = done)
    }

    @Test
    fun threeOrdersChosenOnTheMapAreDispatchedTogether() {
        assertTrue(screen.text(), "候选 6 单 · 地图上 5 单 · 无坐标 1 单（ZX0601A0007） · 超出联单范围 1 单（ZX0601A0008）" in screen.text())
        // seq is the order's place in the pick, starting at 1 for the first tap.
        tap("ZX0601A0003") { point("ZX0601A0003")!!.seq == 1 }
        // Nearest to the first pick, not to the store: 0004 2.8 km, 0006 3.4 km, 0005 4.7 km.
        val text = screen.text()
        assertTrue(text, text.indexOf("ZX0601A0004 · 外卖 4 号 · 2.8 km") < text.indexOf("ZX0601A0006 · 外卖 6 号 · 3.4 km"))
        assertTrue(text, text.indexOf("ZX0601A0006 · 外卖 6 号 · 3.4 km") < text.indexOf("ZX0601A0005 · 外卖 5 号 · 4.7 km"))
        tap("ZX0601A0004") { point("ZX0601A0004")!!.seq == 2 }
        tap("ZX0601A0005") { point("ZX0601A0005")!!.seq == 3 }
        // A fourth pick is refused with a message, since a combined dispatch holds at most 3
        // orders.
        pins().single { (it.tag as DispatchMapCanvasPoint).orderNo == "ZX0601A0006" }.performClick()
        assertTrue(screen.text(), "联单一次最多 3 单" in screen.text())
        // Dispatched orders drop off the map, so waiting for 0003's pin to vanish waits for the
        // dispatch to finish.
        screen.click("联单发单").until { point("ZX0601A0003") == null }
        assertTrue(screen.text(), "联单发单完成：成功 3 单，失败 0 单，运费合计 ¥19.50" in screen.text())
        assertTrue(screen.text(), "ZX0601A0005 已发单 · DADA · 运费 ¥7.50" in screen.text())
        val sent = screen.activity.adapters.gateway.fetchRecentOrders().filter { it.orderNo in setOf("ZX0601A0003", "ZX0601A0004", "ZX0601A0005") }
        assertEquals(setOf("DISPATCHED"), sent.map { it.fulfillmentStatus }.toSet())
        // All three dispatched orders share one carrier order number.
        assertEquals(1, sent.map { it.carrierOrderNo }.toSet().size)
    }

    @Test
    fun aFarOrderFailsAloneAndStaysOnTheMap() {
        tap("ZX0601A0003") { point("ZX0601A0003")!!.selected }
        // 0008 can be picked although it lies beyond the combined range. The backend fails it
        // alone (12.0 km against 6.0 km) while 0003 goes out, for a fee total of ¥6.00.
        tap("ZX0601A0008") { point("ZX0601A0008")!!.seq == 2 }
        screen.click("联单发单").until { point("ZX0601A0003") == null }
        assertTrue(screen.text(), "成功 1 单，失败 1 单，运费合计 ¥6.00" in screen.text())
        assertTrue(screen.text(), "ZX0601A0008 发单失败：订单 ZX0601A0008 距门店 12.0 公里，超出联单范围 6.0 公里" in screen.text())
        // A failed order stays on the map and comes back unselected.
        assertEquals(false, point("ZX0601A0008")!!.selected)
    }

    @Test
    fun unselectEmptyDispatchAndStaleCanvas() {
        tap("ZX0601A0003") { point("ZX0601A0003")!!.selected }
        // Tapping a selected pin again unselects it, so the dispatch is sent with no ids and the
        // backend's orderIds message is shown.
        tap("ZX0601A0003") { !point("ZX0601A0003")!!.selected }
        screen.click("联单发单").until { "联单发单失败：orderIds is required" in screen.text() }
        // A canvas answering an older request than the counter's is dropped; the current one is drawn.
        val listener = shadowOf(pins()[1]).onClickListener
        // Reads a field of the pin's click listener by name, so the listener's field names must
        // stay as written here.
        fun <T> field(name: String) = listener.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(listener) as T
        val counter = field<Ref.IntRef>("counter")
        val empty = DispatchMapCanvas()
        // Builds the runnable that draws a canvas, using the listener's own views and state, with
        // an empty canvas and the given request number.
        fun deliver(requestNo: Int) = DispatchMapCanvasRunnable(field("loading"), requestNo, counter, field("pins"), empty,
            screen.activity, field("dispatching"), field("items"), field("button"), field("status"), field("summary"), field("picked"),
            field("mapBox"), field("mapView"), field("imageView"), field("imageShown"), field("resultsShown")).run()
        // One below the counter is an older request, so the empty canvas is dropped and all 6 pins
        // stay.
        deliver(counter.element - 1)
        assertEquals(6, pins().size)
        // A request number equal to the counter is current, so the empty canvas is drawn and every
        // pin is gone.
        deliver(counter.element)
        assertEquals(0, pins().size)
    }
}
