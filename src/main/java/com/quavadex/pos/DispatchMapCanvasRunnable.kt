/*
 * Delivers a computed DispatchMapCanvas to a static MainActivity method, along with the pane's
 * views, the order list and the shared Ref state. requestNo is a plain Int fixed at construction,
 * while counter is a shared Ref.IntRef. The handler therefore receives both the number this
 * runnable was built with and the counter's value at run time.
 */
package com.quavadex.pos

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavadex.pos.domain.DispatchMapCanvas
import com.quavadex.pos.domain.FulfillmentOrderSummary

import kotlin.jvm.internal.Ref

// Runnable that hands the dispatch map canvas and the pane's captured state back to MainActivity.
internal class DispatchMapCanvasRunnable(
    private val loading: Ref.BooleanRef,
    private val requestNo: Int,
    private val counter: Ref.IntRef,
    private val pins: FrameLayout,
    private val canvas: DispatchMapCanvas,
    private val activity: MainActivity,
    private val dispatching: Ref.BooleanRef,
    private val items: List<FulfillmentOrderSummary>,
    private val button: Button,
    private val status: TextView,
    private val summary: TextView,
    private val picked: Ref.ObjectRef<List<String>>,
    private val mapBox: DispatchMapBox,
    private val mapView: DispatchMapView,
    private val imageView: ImageView,
    private val imageShown: Ref.BooleanRef,
    private val resultsShown: Ref.BooleanRef,
) : Runnable {
    /**
     * counter is passed as the box itself, so the handler sees its current value, including any
     * increments made after this runnable was built.
     */
    override fun run(): Unit = MainActivity.runDispatchMapCanvasUpdate(
        loading,
        requestNo,
        counter,
        pins,
        canvas,
        activity,
        dispatching,
        items,
        button,
        status,
        summary,
        picked,
        mapBox,
        mapView,
        imageView,
        imageShown,
        resultsShown,
    )
}
