package com.quavadex.pos

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.Ref

// Runnable that hands the dispatch map pane's captured views and state back to MainActivity.
internal class DispatchMapRunnable(
    private val activity: MainActivity,
    private val items: List<*>,
    private val flagA: Ref.BooleanRef,
    private val index: Int,
    private val counter: Ref.IntRef,
    private val view: TextView,
    private val view1: TextView,
    private val layout: FrameLayout,
    private val objRef: Ref.ObjectRef<*>,
    private val mapBox: DispatchMapBox,
    private val mapView: DispatchMapView,
    private val imageView: ImageView,
    private val button: Button,
    private val flagB: Ref.BooleanRef,
    private val flagC: Ref.BooleanRef,
    private val flagD: Ref.BooleanRef,
) : Runnable {
    /**
     * Passes every captured value in the order runDispatchMapUpdate declares. Swapping two
     * same-typed arguments, such as the TextViews or BooleanRefs, still compiles. The Ref holders
     * are shared, so writes reach the pane's other callbacks.
     */
    override fun run(): Unit = MainActivity.runDispatchMapUpdate(
        activity,
        items,
        flagA,
        index,
        counter,
        view,
        view1,
        layout,
        objRef,
        mapBox,
        mapView,
        imageView,
        button,
        flagB,
        flagC,
        flagD,
    )
}
