/*
 * Each instance is bound to a single DispatchMapCanvasPoint fixed at construction. On click, it
 * passes that point, the order list, the pane's views and the shared Ref state to a static
 * MainActivity handler. The Ref boxes are of the same kinds the other dispatch map classes hold,
 * so when instances share boxes, a point click can change state those classes later read.
 */
package com.quavadex.pos

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavadex.pos.domain.DispatchMapCanvasPoint
import com.quavadex.pos.domain.FulfillmentOrderSummary

import kotlin.jvm.internal.Ref

// Click listener for a dispatch map point; forwards the point and the pane's captured state to MainActivity.
internal class DispatchMapPointClickListener(
    private val loading: Ref.BooleanRef,
    private val activity: MainActivity,
    private val items: List<FulfillmentOrderSummary>,
    private val point: DispatchMapCanvasPoint,
    private val button: Button,
    private val counter: Ref.IntRef,
    private val dispatching: Ref.BooleanRef,
    private val status: TextView,
    private val summary: TextView,
    private val pins: FrameLayout,
    private val picked: Ref.ObjectRef<List<String>>,
    private val mapBox: DispatchMapBox,
    private val mapView: DispatchMapView,
    private val imageView: ImageView,
    private val imageShown: Ref.BooleanRef,
    private val resultsShown: Ref.BooleanRef,
) : View.OnClickListener {
    /**
     * The point travels beside the clicked View, so the handler does not need to look the point up
     * from the view.
     */
    override fun onClick(clickedView: View): Unit = MainActivity.onDispatchMapPointClick(
        loading,
        activity,
        items,
        point,
        button,
        counter,
        dispatching,
        status,
        summary,
        pins,
        picked,
        mapBox,
        mapView,
        imageView,
        imageShown,
        resultsShown,
        clickedView,
    )
}
