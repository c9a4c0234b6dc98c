/*
 * Defers setup of a weighing dialog until the dialog is shown. Construction only stores the
 * dialog, five buttons, three text views, the item id, product and limits strings, and the mutable
 * Ref boxes. onShow then forwards all of them to a static MainActivity handler. open, busy,
 * weighedNet and tareSource are Ref holders, so any change the handler makes to them is seen by
 * every other object that holds the same box.
 */
package com.quavadex.pos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView

import com.quavadex.pos.domain.TareSource

import kotlin.jvm.internal.Ref

// OnShowListener that hands the dialog and its captured views and state back to MainActivity.
internal class DialogShowListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity,
    private val confirm: Button,
    private val weigh: Button,
    private val tare: Button,
    private val recognize: Button,
    private val human: Button,
    private val itemId: String,
    private val open: Ref.BooleanRef,
    private val busy: Ref.BooleanRef,
    private val live: TextView,
    private val stability: TextView,
    private val product: String,
    private val limits: String,
    private val weighedNet: Ref.LongRef,
    private val tareSource: Ref.ObjectRef<TareSource>,
    private val status: TextView,
) : DialogInterface.OnShowListener {
    /**
     * Arguments keep the constructor's order, and the framework's DialogInterface is appended
     * last.
     */
    override fun onShow(di: DialogInterface): Unit = MainActivity.onDialogShown(
        dialog,
        activity,
        confirm,
        weigh,
        tare,
        recognize,
        human,
        itemId,
        open,
        busy,
        live,
        stability,
        product,
        limits,
        weighedNet,
        tareSource,
        status,
        di,
    )
}
