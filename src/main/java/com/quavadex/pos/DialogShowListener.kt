package com.quavadex.pos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView

import kotlin.jvm.internal.Ref

// OnShowListener that hands the dialog and its captured views and state back to MainActivity.
internal class DialogShowListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val button: Button,
    private val button1: Button,
    private val button2: Button,
    private val button3: Button,
    private val button4: Button,
    private val text: String,
    private val flagA: Ref.BooleanRef,
    private val flagB: Ref.BooleanRef,
    private val view: TextView,
    private val view1: TextView,
    private val text1: String,
    private val text2: String,
    private val longRef: Ref.LongRef,
    private val objRef: Ref.ObjectRef<*>,
    private val view2: TextView,
) : DialogInterface.OnShowListener {
    /**
     * Forwards both the AlertDialog captured at construction and the DialogInterface Android
     * passes, which goes last. The Boolean, Long and Object Ref holders are shared, so state
     * written in onDialogShown reaches the other dialog callbacks.
     */
    override fun onShow(di: DialogInterface): Unit = MainActivity.onDialogShown(
        dialog,
        activity,
        button,
        button1,
        button2,
        button3,
        button4,
        text,
        flagA,
        flagB,
        view,
        view1,
        text1,
        text2,
        longRef,
        objRef,
        view2,
        di,
    )
}
