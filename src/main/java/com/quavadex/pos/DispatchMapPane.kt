/*
 * Shows ready-to-dispatch delivery orders as pins on a map image and lets the cashier pick up to
 * three for one batch dispatch. showDispatchMap loads the orders and builds the pane, and
 * requestCanvas numbers each map request and starts a background fetch. runDispatchMapUpdate
 * fetches the canvas, and the map image once, then runDispatchMapCanvasUpdate redraws pins and
 * lists on the UI thread unless a newer request exists. Point clicks change picked and request a
 * new canvas, while dispatch sends picked to dispatchBatch and, on success, clears it and requests
 * a fresh canvas. The loading and dispatching flags decide when the button is enabled.
 */
package com.quavadex.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quavadex.pos.domain.DispatchMapCanvas
import com.quavadex.pos.domain.DispatchMapCanvasPoint
import com.quavadex.pos.domain.FulfillmentOrderSummary
import java.net.URL
import kotlin.jvm.internal.Ref

/*
 * 地图派单：待配送订单按坐标钉在门店周边的地图上，点选最多 3 单一起联单发单。
 *
 * The pane's state lives in Ref holders that its listener and runnable classes share: counter numbers the
 * canvas requests, picked holds the selected order ids in pick order, and resultsShown keeps the last batch's
 * results on screen until the next pick.
 */

/** 地图框：按底图宽高比摆放底图和钉层；每个钉的 tag 是它的点，x/y 为底图宽、高的比例（0–1，自左上）。 */
internal class DispatchMapBox(activity: MainActivity, image: ImageView, private val pins: FrameLayout) : FrameLayout(activity) {
    /** Decoded off the UI thread by runDispatchMapUpdate, then shown by the canvas update. */
    @Volatile var bitmap: Bitmap? = null

    init {
        background = activity.rounded(Color.WHITE, 8, WARM_BORDER)
        // FIT_XY stretches the image over the whole box, which onMeasure keeps at the bitmap's
        // aspect ratio, so fractional pin positions match the picture.
        image.scaleType = ImageView.ScaleType.FIT_XY
        addView(image, LayoutParams(-1, -1))
        addView(pins, LayoutParams(-1, -1))
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Until a bitmap has been decoded, a 4:3 ratio is assumed.
        val ratio = bitmap?.let { it.width.toFloat() / it.height } ?: (4f / 3f)
        var w = MeasureSpec.getSize(widthSpec)
        var h = MeasureSpec.getSize(heightSpec)
        // The box takes the full width when the height is unbounded or large enough, and the full
        // height otherwise. Example at 4:3: width 800 with height 700 gives 800 by 600, and width
        // 800 with height 500 gives about 666 by 500.
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED || w / ratio <= h) h = (w / ratio).toInt() else w = (h * ratio).toInt()
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    /** Each pin's tail tip lands on its point. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Every pin's tag must be a DispatchMapCanvasPoint, as set by the pin helper in
        // runDispatchMapCanvasUpdate; any other tag fails the cast.
        for (i in 0 until pins.childCount) {
            val pin = pins.getChildAt(i)
            val point = pin.tag as DispatchMapCanvasPoint
            // Example: x 0.5 on a 600px pin layer with a 60px pin gives translationX 270, which
            // centres the pin on the point. translationY subtracts the full pin height, so the
            // pin's bottom edge sits on the point.
            pin.translationX = (point.x * pins.width - pin.width / 2.0).toFloat()
            pin.translationY = (point.y * pins.height - pin.height).toFloat()
        }
    }
}

/** 地图派单工作区：标题与发单按钮、状态行、概况行；左侧地图框，右侧已选、附近订单与发单结果。 */
internal class DispatchMapView(
    activity: MainActivity, box: DispatchMapBox, status: TextView, summary: TextView, button: Button,
) : LinearLayout(activity) {
    /**
     * Filled by runDispatchMapCanvasUpdate and invokeDispatchMapAction, and each one is cleared
     * before it is refilled.
     */
    val chosen = column(activity)
    val nearby = column(activity)
    val results = column(activity)

    init {
        orientation = VERTICAL
        setPadding(activity.dp(18), activity.dp(10), activity.dp(16), activity.dp(10))
        setBackgroundColor(WARM_CANVAS)
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(activity.label("地图派单 · 联单发单", 20f, COLOR_BLACK, true))
            addView(activity.label("点选地图上的订单，最多 3 单一起发单", 13f, WARM_INK).apply { setPadding(activity.dp(12), 0, 0, 0) })
            // An empty view with weight 1 pushes the dispatch button to the right end.
            addView(View(activity), lp(0, 1, 1f))
            addView(button, lp(activity.dp(180), activity.dp(44)))
        })
        addView(status, lp(-1, -2, top = activity.dp(6)))
        addView(summary, lp(-1, -2, top = activity.dp(4)))
        addView(LinearLayout(activity).apply {
            // The map takes whatever width is left after the fixed 340dp side card.
            addView(box, lp(0, -1, 1f))
            addView(ScrollView(activity).apply {
                addView(activity.card().apply {
                    addView(activity.label("已选（最多 3 单，点选取消）", 14f, COLOR_BLACK, true))
                    addView(chosen)
                    addView(activity.label("附近订单（由近到远）", 14f, COLOR_BLACK, true), lp(-1, -2, top = activity.dp(10)))
                    addView(nearby)
                    addView(activity.label("发单结果", 14f, COLOR_BLACK, true), lp(-1, -2, top = activity.dp(10)))
                    addView(results)
                })
            }, lp(activity.dp(340), -1).apply { marginStart = activity.dp(12) })
        }, lp(-1, 0, 1f, top = activity.dp(8)))
    }

    private companion object {
        fun column(activity: MainActivity) = LinearLayout(activity).apply { orientation = VERTICAL }
    }
}

/** 地图派单：先取待配送订单，再搭工作区并取第一张地图。 */
internal fun MainActivity.showDispatchMap() {
    val waiting = label("正在加载待配送订单…", 16f, WARM_MUTED).apply { gravity = Gravity.CENTER }
    show(waiting)
    // The pane is built only once the orders arrive. If waiting is no longer attached, another
    // screen has replaced it, and the result is dropped.
    background({ adapters.gateway.fetchRecentOrders() }) { result ->
        if (waiting.parent == null) return@background
        result.onFailure { fail(waiting, "加载待配送订单失败", it) }
        // Only delivery orders, not pickups, whose status is READY_TO_DISPATCH become items, and
        // items stays fixed for the life of this pane.
        result.onSuccess { orders ->
            val items = orders.filter { !it.isPickup && it.fulfillmentStatus == "READY_TO_DISPATCH" }
            val status = label("正在加载地图…", 13f, COLOR_ORANGE, true)
            val summary = label("", 13f, WARM_INK)
            // The empty handler is replaced just below by a listener built from the pane's shared
            // state.
            val button = button("联单发单", true) {}
            val image = ImageView(this)
            val pins = FrameLayout(this)
            val box = DispatchMapBox(this, image, pins)
            val pane = DispatchMapView(this, box, status, summary, button)
            // The Ref holders are created once per pane and passed to every listener, runnable and
            // helper, so all of them see the same counter, picks and flags. The background
            // functions also read picked and imageShown.
            val counter = Ref.IntRef()
            // picked starts empty, so the first canvas is requested with no selection.
            val picked = Ref.ObjectRef<List<String>>().apply { element = emptyList() }
            val loading = Ref.BooleanRef()
            val dispatching = Ref.BooleanRef()
            val imageShown = Ref.BooleanRef()
            val resultsShown = Ref.BooleanRef()
            button.setOnClickListener(DispatchMapClickListener(counter, this, items, loading, status, summary, pins, picked, box,
                pane, image, button, dispatching, imageShown, resultsShown))
            show(pane)
            // The first canvas request starts as soon as the pane is shown.
            requestCanvas(this, items, loading, counter, status, summary, pins, picked, box, pane, image, button, dispatching,
                imageShown, resultsShown)
        }
    }
}

/** Numbers a new canvas request and fetches it off the UI thread; a canvas that answers an older number is dropped. */
private fun requestCanvas(
    activity: MainActivity, items: List<FulfillmentOrderSummary>, loading: Ref.BooleanRef, counter: Ref.IntRef,
    status: TextView, summary: TextView, pins: FrameLayout, picked: Ref.ObjectRef<List<String>>, mapBox: DispatchMapBox,
    mapView: DispatchMapView, imageView: ImageView, button: Button, dispatching: Ref.BooleanRef, imageShown: Ref.BooleanRef,
    resultsShown: Ref.BooleanRef,
) {
    // Each request gets the next number, and only the canvas answering the latest number is drawn
    // or reports a failure. Example: picking A starts request 1 and picking B starts request 2; if
    // request 1 answers last, 1 ≠ 2 and its canvas is dropped.
    counter.element++
    loading.element = true
    // The dispatch button stays disabled until the canvas for the latest request, or its failure,
    // arrives.
    button.isEnabled = false
    // The number is captured at this point and passed along with the counter itself, for the later
    // comparison.
    Thread(DispatchMapRunnable(activity, items, loading, counter.element, counter, status, summary, pins, picked, mapBox,
        mapView, imageView, button, dispatching, imageShown, resultsShown)).start()
}

/** Great-circle distance in km (haversine). */
private fun km(lng1: Double, lat1: Double, lng2: Double, lat2: Double): Double {
    // h is the haversine term built from the latitude and longitude differences in radians. The
    // argument order is longitude before latitude.
    val h = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2.0) +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2.0)
    // 6371 km is the mean Earth radius, so the result is in kilometres.
    return 2 * 6371.0 * Math.asin(Math.sqrt(h))
}

/** 发单：把已选订单交给 dispatchBatch（在后台线程上），结果回到界面后刷新地图与订单看板。 */
internal fun MainActivity.Companion.invokeDispatchMapAction(
    loading: Ref.BooleanRef, counter: Ref.IntRef, activity: MainActivity, items: List<FulfillmentOrderSummary>,
    status: TextView, summary: TextView, pins: FrameLayout, picked: Ref.ObjectRef<List<String>>, mapBox: DispatchMapBox,
    mapView: DispatchMapView, imageView: ImageView, button: Button, dispatching: Ref.BooleanRef, imageShown: Ref.BooleanRef,
    resultsShown: Ref.BooleanRef,
): Any? {
    // Runs on the calling background thread; a thrown exception becomes a failed result instead of
    // escaping.
    val result = runCatching { activity.adapters.gateway.dispatchBatch(picked.element) }
    activity.runOnUiThread {
        dispatching.element = false
        result.onFailure {
            // On failure the picks are kept, and the button comes back only if no canvas is
            // loading.
            button.isEnabled = !loading.element
            activity.fail(status, "联单发单失败", it)
        }
        result.onSuccess { batch ->
            mapView.results.removeAllViews()
            // Each result line is green, with carrier, fee and waybill, for a dispatched order, or
            // red with the error otherwise. A blank orderNo falls back to orderId.
            batch.results.forEach { item ->
                val no = item.orderNo.ifBlank { item.orderId }
                val text = if (item.ok) "$no 已发单 · ${item.carrier} · 运费 ${yuan(item.feeCent)} · 运单 ${item.supplierOrderId}"
                else "$no 发单失败：${item.error}"
                mapView.results.addView(activity.label(text, 13f, if (item.ok) COLOR_GREEN else COLOR_RED), lp(-1, -2, top = activity.dp(4)))
            }
            // Only successful orders count toward the fee total. Example: fees of 500 and 700 with
            // the second order failed give a total of yuan(500).
            val fee = batch.results.filter { it.ok }.sumOf { it.feeCent }
            status.text = "联单发单完成：成功 ${batch.okCount} 单，失败 ${batch.failCount} 单，运费合计 ${yuan(fee)}"
            // Marked so that the next canvas update leaves this summary on the status line instead
            // of the pick prompt.
            resultsShown.element = true
            // Clearing the picks before requesting a canvas makes the next map show no selection.
            picked.element = emptyList()
            requestCanvas(activity, items, loading, counter, status, summary, pins, picked, mapBox, mapView, imageView, button,
                dispatching, imageShown, resultsShown)
            activity.refreshOrdersInBackground(false)
        }
    }
    // The batch, or null on failure, is returned to the caller on the background thread.
    return result.getOrNull()
}

/** 地图到了：过时的（已有更新的请求）丢弃；否则画底图、门店与订单钉，列出已选与由近到远的附近订单。 */
internal fun MainActivity.Companion.runDispatchMapCanvasUpdate(
    loading: Ref.BooleanRef, requestNo: Int, counter: Ref.IntRef, pins: FrameLayout, canvas: DispatchMapCanvas,
    activity: MainActivity, dispatching: Ref.BooleanRef, items: List<FulfillmentOrderSummary>, button: Button, status: TextView,
    summary: TextView,
    picked: Ref.ObjectRef<List<String>>, mapBox: DispatchMapBox, mapView: DispatchMapView, imageView: ImageView,
    imageShown: Ref.BooleanRef, resultsShown: Ref.BooleanRef,
) {
    // A dropped canvas leaves loading and the button untouched, since the newer request still owns
    // them.
    if (requestNo != counter.element) return
    loading.element = false
    // The button stays disabled while a dispatch is running.
    button.isEnabled = !dispatching.element
    // The bitmap is set on the image view once, and later canvases reuse it.
    if (!imageShown.element) mapBox.bitmap?.let {
        imageView.setImageBitmap(it)
        imageShown.element = true
    }
    // The canvas says which picks are still candidates; its seq is the pick order.
    val selected = canvas.points.filter { it.selected }.sortedBy { it.seq }
    // picked is overwritten from the canvas, so a pick that the canvas does not mark selected
    // drops out here.
    picked.element = selected.map { it.orderId }
    // Every pin and clickable row gets its own listener for its point, built from the same shared
    // state.
    val pick = { p: DispatchMapCanvasPoint ->
        DispatchMapPointClickListener(loading, activity, items, p, button, counter, dispatching, status, summary, pins, picked,
            mapBox, mapView, imageView, imageShown, resultsShown)
    }
    fun pin(p: DispatchMapCanvasPoint, fill: Int, border: Int, ink: Int, text: String) =
        PinMarkerView(activity, fill, border, ink, text).also {
            it.tag = p
            pins.addView(it, FrameLayout.LayoutParams(activity.dp(30), activity.dp(40)))
        }
    // Pins are rebuilt from scratch on each canvas. A negative store coordinate means no store pin
    // is drawn.
    pins.removeAllViews()
    if (canvas.storeX >= 0 && canvas.storeY >= 0) {
        // The store pin's point has an empty order id and number and gets no click listener, so it
        // cannot be picked.
        pin(DispatchMapCanvasPoint("", "", x = canvas.storeX, y = canvas.storeY), COLOR_BLACK, Color.WHITE, Color.WHITE, "店")
    }
    canvas.points.forEach { p ->
        val fill = if (p.selected) COLOR_GREEN else if (p.orderId in canvas.farIds) COLOR_RED else COLOR_ORANGE
        // Selected pins are green with a white border and show their pick number. Far pins are red
        // and other pins orange, and both show the order's label.
        val marker = pin(p, fill, if (p.selected) Color.WHITE else Color.TRANSPARENT, Color.WHITE, if (p.selected) p.seq.toString() else p.label)
        marker.setOnClickListener(pick(p))
    }
    // A row with a point is clickable and toggles that order just like its pin; a row without a
    // point is plain text.
    fun line(list: LinearLayout, text: String, color: Int, p: DispatchMapCanvasPoint?) = list.addView(activity.label(text, 13f, color).apply {
        setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8))
        if (p != null) setOnClickListener(pick(p))
    })
    mapView.chosen.removeAllViews()
    selected.forEach { line(mapView.chosen, "${it.seq}. ${it.orderNo} · 外卖 ${it.label} 号", COLOR_GREEN, it) }
    if (selected.isEmpty()) line(mapView.chosen, "尚未选择订单", WARM_MUTED, null)
    // Nearest first, from the first pick, or from the store while nothing is picked.
    val anchor = selected.firstOrNull()
    // orders and points are keyed by order id, so that candidates, far ids and row clicks can be
    // matched between the loaded items and the canvas.
    val orders = items.associateBy { it.id }
    val points = canvas.points.associateBy { it.orderId }
    // Candidates are unselected points whose order is among items. Distance is measured from the
    // first pick, or from the store's longitude and latitude when nothing is picked.
    val cands = canvas.points.filter { !it.selected }.mapNotNull { p ->
        orders[p.orderId]?.let { Cand(it, km(anchor?.lng ?: canvas.storeLng, anchor?.lat ?: canvas.storeLat, p.lng, p.lat)) }
    }.sortedWith(CandDistComparator())
    mapView.nearby.removeAllViews()
    line(mapView.nearby, "按离${anchor?.let { "第 1 单 ${it.orderNo} " } ?: "门店"}的距离排列", WARM_MUTED, null)
    cands.forEach { c ->
        val far = if (c.order.id in canvas.farIds) " · 超出联单范围" else ""
        // Every candidate came from canvas.points, so getValue always finds its point. Example: a
        // distance of 1.234 km prints as 1.2 km.
        line(mapView.nearby, "${c.order.orderNo} · ${c.order.displaySequenceLabel} · %.1f km$far".format(c.distKm), COLOR_BLACK,
            points.getValue(c.order.id))
    }
    // Orders without coordinates are named from items, while far orders are named from the canvas
    // points, skipping any far id that has no point.
    val noCoords = orders.values.filter { !it.deliveryHasCoords }.joinToString("、") { it.orderNo }
    val far = canvas.farIds.mapNotNull { points[it]?.orderNo }.joinToString("、")
    summary.text = "候选 ${canvas.candidateCount} 单 · 地图上 ${canvas.points.size} 单 · 无坐标 ${canvas.noCoordsCount} 单" +
        (if (noCoords.isEmpty()) "" else "（$noCoords）") + " · 超出联单范围 ${canvas.farIds.size} 单" + (if (far.isEmpty()) "" else "（$far）")
    // While dispatch results are shown, the status line keeps the dispatch summary.
    if (!resultsShown.element) {
        status.text = if (selected.isEmpty()) "点选地图上的订单（最多 3 单），再点「联单发单」。" else "已选 ${selected.size}/3 单，点「联单发单」一起发出。"
    }
}

/** 点「联单发单」：在后台线程上执行 DispatchMapAction。 */
internal fun MainActivity.Companion.onDispatchMapClick(
    counter: Ref.IntRef, activity: MainActivity, items: List<FulfillmentOrderSummary>, loading: Ref.BooleanRef,
    status: TextView, summary: TextView, pins: FrameLayout, picked: Ref.ObjectRef<List<String>>, mapBox: DispatchMapBox,
    mapView: DispatchMapView, imageView: ImageView, button: Button, dispatching: Ref.BooleanRef, imageShown: Ref.BooleanRef,
    resultsShown: Ref.BooleanRef, clickedView: View,
) {
    // dispatching blocks point clicks and stops canvas updates from re-enabling the button until
    // the dispatch returns.
    dispatching.element = true
    resultsShown.element = false
    // The clicked button is disabled at once, so a second tap cannot start another dispatch.
    clickedView.isEnabled = false
    mapView.results.removeAllViews()
    status.text = "正在联单发单 ${picked.element.size} 单…"
    val action = DispatchMapAction(loading, counter, activity, items, status, summary, pins, picked, mapBox, mapView, imageView,
        button, dispatching, imageShown, resultsShown)
    // The dispatch runs on a new thread; its results come back through runOnUiThread in
    // invokeDispatchMapAction.
    Thread { action() }.start()
}

/** 点一个订单（地图钉或列表行）：选中或取消，最多 3 单；随后重取地图。 */
internal fun MainActivity.Companion.onDispatchMapPointClick(
    loading: Ref.BooleanRef, activity: MainActivity, items: List<FulfillmentOrderSummary>, point: DispatchMapCanvasPoint,
    button: Button,
    counter: Ref.IntRef, dispatching: Ref.BooleanRef, status: TextView, summary: TextView, pins: FrameLayout,
    picked: Ref.ObjectRef<List<String>>, mapBox: DispatchMapBox, mapView: DispatchMapView, imageView: ImageView,
    imageShown: Ref.BooleanRef, resultsShown: Ref.BooleanRef, clickedView: View,
) {
    // Picks are frozen while a dispatch is in flight.
    if (dispatching.element) return
    when {
        // Tapping a picked order removes it. Removing is always allowed, while adding is only
        // allowed below three picks.
        point.orderId in picked.element -> picked.element = picked.element - point.orderId
        // With three orders picked, a fourth is refused and no new canvas is requested.
        picked.element.size >= 3 -> {
            Toast.makeText(activity, "联单一次最多 3 单", Toast.LENGTH_LONG).show()
            status.text = "联单一次最多 3 单：先取消一单，再选 ${point.orderNo}。"
            return
        }
        else -> picked.element = picked.element + point.orderId
    }
    // Any change to the picks clears the last batch's results, so the status line goes back to
    // pick prompts.
    if (resultsShown.element) {
        mapView.results.removeAllViews()
        resultsShown.element = false
    }
    // Dimmed as feedback until the canvas update rebuilds the pins and rows.
    clickedView.alpha = 0.5f
    status.text = "已选 ${picked.element.size}/3 单，正在刷新地图…"
    requestCanvas(activity, items, loading, counter, status, summary, pins, picked, mapBox, mapView, imageView, button,
        dispatching, imageShown, resultsShown)
}

/** 后台线程：按已选订单取地图（首次并取底图），交回界面线程。 */
internal fun MainActivity.Companion.runDispatchMapUpdate(
    activity: MainActivity, items: List<FulfillmentOrderSummary>, loading: Ref.BooleanRef, requestNo: Int, counter: Ref.IntRef,
    status: TextView, summary: TextView, pins: FrameLayout, picked: Ref.ObjectRef<List<String>>, mapBox: DispatchMapBox,
    mapView: DispatchMapView, imageView: ImageView, button: Button, dispatching: Ref.BooleanRef, imageShown: Ref.BooleanRef,
    resultsShown: Ref.BooleanRef,
) {
    try {
        // The canvas is requested for the current picks; the answer decides which picks stay
        // selected and in what order.
        val canvas = activity.adapters.gateway.fetchDispatchMapCanvas(picked.element)
        // The pins still show when the map image can't be had.
        if (!imageShown.element && mapBox.bitmap == null && canvas.mapUrl.isNotBlank()) {
            // The image is only fetched while none is shown or decoded and the canvas gives a url.
            // A failed download or decode leaves bitmap null, so the fetch is tried again on a
            // later request.
            mapBox.bitmap = runCatching { URL(canvas.mapUrl).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
        }
        // All drawing is handed to the UI thread, along with this request's number for the
        // comparison with the counter.
        activity.runOnUiThread(DispatchMapCanvasRunnable(loading, requestNo, counter, pins, canvas, activity, dispatching, items,
            button, status, summary, picked, mapBox, mapView, imageView, imageShown, resultsShown))
    } catch (e: Exception) {
        activity.runOnUiThread {
            // As in the canvas update, only the latest request clears loading and reports the
            // failure.
            if (requestNo == counter.element) {
                loading.element = false
                button.isEnabled = !dispatching.element
                activity.fail(status, "加载联单地图失败", e)
            }
        }
    }
}
