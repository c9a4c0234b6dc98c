/*
 * Routes clicks in the dispatch map pane to a static MainActivity handler, carrying the order
 * list, the pane's views, the map box and map view, and the shared Ref state. Unlike
 * DispatchMapRunnable and DispatchMapCanvasRunnable, it holds no requestNo, so only the live
 * counter box reaches the handler.
 */
package com.quavadex.pos

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavadex.pos.domain.FulfillmentOrderSummary

import kotlin.jvm.internal.Ref

// Click listener in the dispatch map pane; forwards the pane's captured state to MainActivity.
internal class DispatchMapClickListener(
    private val counter: Ref.IntRef,
    private val activity: MainActivity,
    private val items: List<FulfillmentOrderSummary>,
    private val loading: Ref.BooleanRef,
    private val status: TextView,
    private val summary: TextView,
    private val pins: FrameLayout,
    private val picked: Ref.ObjectRef<List<String>>,
    private val mapBox: DispatchMapBox,
    private val mapView: DispatchMapView,
    private val imageView: ImageView,
    private val button: Button,
    private val dispatching: Ref.BooleanRef,
    private val imageShown: Ref.BooleanRef,
    private val resultsShown: Ref.BooleanRef,
) : View.OnClickListener {
    /**
     * The clicked View is appended last, so the handler knows which view fired even if one
     * instance is attached to several views.
     */
    override fun onClick(clickedView: View): Unit = MainActivity.onDispatchMapClick(
        counter,
        activity,
        items,
        loading,
        status,
        summary,
        pins,
        picked,
        mapBox,
        mapView,
        imageView,
        button,
        dispatching,
        imageShown,
        resultsShown,
        clickedView,
    )
}
