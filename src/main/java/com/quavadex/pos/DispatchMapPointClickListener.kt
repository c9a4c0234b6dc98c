package com.quavadex.pos

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavadex.pos.domain.DispatchMapCanvasPoint

import kotlin.jvm.internal.Ref

// Click listener for a dispatch map point; forwards the point and the pane's captured state to MainActivity.
internal class DispatchMapPointClickListener(
    private val flagA: Ref.BooleanRef,
    private val activity: MainActivity,
    private val items: List<*>,
    private val point: DispatchMapCanvasPoint,
    private val button: Button,
    private val counter: Ref.IntRef,
    private val flagB: Ref.BooleanRef,
    private val view: TextView,
    private val view1: TextView,
    private val layout: FrameLayout,
    private val objRef: Ref.ObjectRef<*>,
    private val mapBox: DispatchMapBox,
    private val mapView: DispatchMapView,
    private val imageView: ImageView,
    private val flagC: Ref.BooleanRef,
    private val flagD: Ref.BooleanRef,
) : View.OnClickListener {
    /**
     * The point is fixed at construction, so each point needs its own listener. The View Android
     * passes goes last. The IntRef and BooleanRef holders are shared with the pane's other
     * callbacks, so their changes persist between clicks.
     */
    override fun onClick(clickedView: View): Unit = MainActivity.onDispatchMapPointClick(
        flagA,
        activity,
        items,
        point,
        button,
        counter,
        flagB,
        view,
        view1,
        layout,
        objRef,
        mapBox,
        mapView,
        imageView,
        flagC,
        flagD,
        clickedView,
    )
}
