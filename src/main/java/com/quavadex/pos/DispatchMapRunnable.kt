/*
 * Carries the dispatch map pane's views, order list and shared Ref state, plus a request number
 * fixed at construction, into a later run. When run, a static MainActivity method performs the
 * update. Unlike DispatchMapCanvasRunnable, it carries no canvas, only the pane state and the
 * numbering.
 */
package com.quavadex.pos

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavadex.pos.domain.FulfillmentOrderSummary

import kotlin.jvm.internal.Ref

// Runnable that hands the dispatch map pane's captured views and state back to MainActivity.
internal class DispatchMapRunnable(
    private val activity: MainActivity,
    private val items: List<FulfillmentOrderSummary>,
    private val loading: Ref.BooleanRef,
    private val requestNo: Int,
    private val counter: Ref.IntRef,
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
) : Runnable {
    /**
     * requestNo is the value captured at construction and counter is the live box, so the handler
     * receives both the original number and the current count.
     */
    override fun run(): Unit = MainActivity.runDispatchMapUpdate(
        activity,
        items,
        loading,
        requestNo,
        counter,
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
    )
}
