/*
 * Wraps the dispatch map pane's state as a no-argument function, so it can be passed wherever a
 * Function0 is expected. Invoking it calls a static MainActivity method and returns that method's
 * result. The flags, the counter and the picked list are Ref boxes, so changes made during the
 * call persist for every holder of the same boxes.
 */
package com.quavadex.pos

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavadex.pos.domain.FulfillmentOrderSummary

import kotlin.jvm.internal.Ref

// Function0 that forwards the dispatch map pane's captured state to MainActivity and returns its result.
internal class DispatchMapAction(
    private val loading: Ref.BooleanRef,
    private val counter: Ref.IntRef,
    private val activity: MainActivity,
    private val items: List<FulfillmentOrderSummary>,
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
) : Function0<Any?> {
    /**
     * The handler's result is returned unchanged and may be null, because the return type is Any?.
     */
    override fun invoke(): Any? = MainActivity.invokeDispatchMapAction(
        loading,
        counter,
        activity,
        items,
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
