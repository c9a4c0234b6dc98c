package com.quavadex.pos

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import kotlin.jvm.internal.Ref

// Click listener in the dispatch map pane; forwards the pane's captured state to MainActivity.
internal class DispatchMapClickListener(
    private val counter: Ref.IntRef,
    private val activity: MainActivity,
    private val items: List<*>,
    private val flagA: Ref.BooleanRef,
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
) : View.OnClickListener {
    /**
     * Forwards state in onDispatchMapClick's order, with the clicked View last. The Ref holders
     * are the same instances the pane's other callbacks hold, so a change to the counter or a flag
     * persists across clicks.
     */
    override fun onClick(clickedView: View): Unit = MainActivity.onDispatchMapClick(
        counter,
        activity,
        items,
        flagA,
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
        clickedView,
    )
}
