package com.quavadex.pos

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavadex.pos.domain.DispatchMapCanvas

import kotlin.jvm.internal.Ref

// Runnable that hands the dispatch map canvas and the pane's captured state back to MainActivity.
internal class DispatchMapCanvasRunnable(
    private val flagA: Ref.BooleanRef,
    private val index: Int,
    private val counter: Ref.IntRef,
    private val layout: FrameLayout,
    private val canvas: DispatchMapCanvas,
    private val activity: MainActivity,
    private val flagB: Ref.BooleanRef,
    private val items: List<*>,
    private val button: Button,
    private val view: TextView,
    private val view1: TextView,
    private val objRef: Ref.ObjectRef<*>,
    private val mapBox: DispatchMapBox,
    private val mapView: DispatchMapView,
    private val imageView: ImageView,
    private val flagC: Ref.BooleanRef,
    private val flagD: Ref.BooleanRef,
) : Runnable {
    /**
     * This argument order differs from the pane's other callbacks and must follow
     * runDispatchMapCanvasUpdate. Four BooleanRefs and two TextViews share a type, so a swap
     * compiles silently. The shared Ref holders carry state between callbacks.
     */
    override fun run(): Unit = MainActivity.runDispatchMapCanvasUpdate(
        flagA,
        index,
        counter,
        layout,
        canvas,
        activity,
        flagB,
        items,
        button,
        view,
        view1,
        objRef,
        mapBox,
        mapView,
        imageView,
        flagC,
        flagD,
    )
}
