package com.quavadex.pos

import android.widget.Button
import android.widget.TextView

import kotlin.jvm.internal.Ref

// Runnable that hands its captured dialog views and state back to MainActivity.
internal class DialogUpdateRunnable(
    private val activity: MainActivity,
    private val text: String,
    private val flagA: Ref.BooleanRef,
    private val button: Button,
    private val flagB: Ref.BooleanRef,
    private val longRef: Ref.LongRef,
    private val objRef: Ref.ObjectRef<*>,
    private val text2: String,
    private val view: TextView,
    private val view1: TextView,
    private val button1: Button,
    private val button2: Button,
    private val view2: TextView,
    private val text3: String,
) : Runnable {
    /**
     * Arguments go in the exact order runDialogUpdate declares them. The Ref holders are shared,
     * so changes made there are seen by every callback that captured them.
     */
    override fun run(): Unit = MainActivity.runDialogUpdate(
        activity,
        text,
        flagA,
        button,
        flagB,
        longRef,
        objRef,
        text2,
        view,
        view1,
        button1,
        button2,
        view2,
        text3,
    )
}
