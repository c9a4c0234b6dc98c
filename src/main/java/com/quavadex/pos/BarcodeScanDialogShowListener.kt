package com.quavadex.pos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button

// OnShowListener for the pending barcode scan dialog; forwards its buttons and texts to MainActivity.
internal class BarcodeScanDialogShowListener(
    private val button: Button,
    private val button1: Button,
    private val button2: Button,
    private val button3: Button,
    private val activity: MainActivity,
    private val scan: MainActivity.PendingBarcodeScan,
    private val dialog: AlertDialog,
    private val text: String,
    private val text1: String,
    private val text2: String,
) : DialogInterface.OnShowListener {
    /**
     * Forwards the dialog captured at construction and the DialogInterface Android passes, in
     * onBarcodeScanDialogShown's order. The three Strings share a type, so swapping them compiles
     * unnoticed.
     */
    override fun onShow(di: DialogInterface): Unit = MainActivity.onBarcodeScanDialogShown(
        button,
        button1,
        button2,
        button3,
        activity,
        scan,
        dialog,
        text,
        text1,
        text2,
        di,
    )
}
