package com.quavadex.pos

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.quavadex.pos.domain.DispatchMapCanvas
import com.quavadex.pos.domain.DispatchMapCanvasPoint
import kotlin.jvm.internal.Ref

// PLACEHOLDER until the dispatch map (issue 8) is written.
internal class DispatchMapBox(context: Context) : FrameLayout(context)
internal class DispatchMapView(context: Context) : FrameLayout(context)

internal fun MainActivity.Companion.invokeDispatchMapAction(
    flagA: Ref.BooleanRef, counter: Ref.IntRef, activity: MainActivity, items: List<*>, view: TextView, view1: TextView,
    layout: FrameLayout, objRef: Ref.ObjectRef<*>, mapBox: DispatchMapBox, mapView: DispatchMapView, imageView: ImageView,
    button: Button, flagB: Ref.BooleanRef, flagC: Ref.BooleanRef, flagD: Ref.BooleanRef,
): Any? = TODO()

internal fun MainActivity.Companion.runDispatchMapCanvasUpdate(
    flagA: Ref.BooleanRef, index: Int, counter: Ref.IntRef, layout: FrameLayout, canvas: DispatchMapCanvas,
    activity: MainActivity, flagB: Ref.BooleanRef, items: List<*>, button: Button, view: TextView, view1: TextView,
    objRef: Ref.ObjectRef<*>, mapBox: DispatchMapBox, mapView: DispatchMapView, imageView: ImageView,
    flagC: Ref.BooleanRef, flagD: Ref.BooleanRef,
): Unit = TODO()

internal fun MainActivity.Companion.onDispatchMapClick(
    counter: Ref.IntRef, activity: MainActivity, items: List<*>, flagA: Ref.BooleanRef, view: TextView, view1: TextView,
    layout: FrameLayout, objRef: Ref.ObjectRef<*>, mapBox: DispatchMapBox, mapView: DispatchMapView, imageView: ImageView,
    button: Button, flagB: Ref.BooleanRef, flagC: Ref.BooleanRef, flagD: Ref.BooleanRef, clickedView: View,
): Unit = TODO()

internal fun MainActivity.Companion.onDispatchMapPointClick(
    flagA: Ref.BooleanRef, activity: MainActivity, items: List<*>, point: DispatchMapCanvasPoint, button: Button,
    counter: Ref.IntRef, flagB: Ref.BooleanRef, view: TextView, view1: TextView, layout: FrameLayout,
    objRef: Ref.ObjectRef<*>, mapBox: DispatchMapBox, mapView: DispatchMapView, imageView: ImageView,
    flagC: Ref.BooleanRef, flagD: Ref.BooleanRef, clickedView: View,
): Unit = TODO()

internal fun MainActivity.Companion.runDispatchMapUpdate(
    activity: MainActivity, items: List<*>, flagA: Ref.BooleanRef, index: Int, counter: Ref.IntRef, view: TextView,
    view1: TextView, layout: FrameLayout, objRef: Ref.ObjectRef<*>, mapBox: DispatchMapBox, mapView: DispatchMapView,
    imageView: ImageView, button: Button, flagB: Ref.BooleanRef, flagC: Ref.BooleanRef, flagD: Ref.BooleanRef,
): Unit = TODO()
