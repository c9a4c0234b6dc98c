package com.quavadex.pos

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.Ref

// Function0 that forwards the dispatch map pane's captured state to MainActivity and returns its result.
internal class DispatchMapAction(
    private val flagA: Ref.BooleanRef,
    private val counter: Ref.IntRef,
    private val activity: MainActivity,
    private val items: List<*>,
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
) : Function0<Any?> {
    /**
     * Returns whatever invokeDispatchMapAction yields, unchanged, as the Function0 result. The Ref
     * holders are shared with the pane's other callbacks, and the four BooleanRefs share a type,
     * so argument order must be kept by hand.
     */
    override fun invoke(): Any? = MainActivity.invokeDispatchMapAction(
        flagA,
        counter,
        activity,
        items,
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
