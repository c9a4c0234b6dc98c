/*
 * Holds the four buttons, the dialog, the pending scan and three display strings until the dialog
 * is shown, then passes all of them to one static MainActivity handler, so that setup runs only
 * once the dialog is on screen.
 */
package com.quavadex.pos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button

// OnShowListener for the pending barcode scan dialog; forwards its buttons and texts to MainActivity.
internal class BarcodeScanDialogShowListener(
    private val confirm: Button,
    private val clear: Button,
    private val rescan: Button,
    private val cancel: Button,
    private val activity: MainActivity,
    private val scan: MainActivity.PendingBarcodeScan,
    private val dialog: AlertDialog,
    private val title: String,
    private val hint: String,
    private val emptyMessage: String,
) : DialogInterface.OnShowListener {
    /**
     * Arguments keep the constructor's order, and the framework's DialogInterface is appended
     * last.
     */
    override fun onShow(di: DialogInterface): Unit = MainActivity.onBarcodeScanDialogShown(
        confirm,
        clear,
        rescan,
        cancel,
        activity,
        scan,
        dialog,
        title,
        hint,
        emptyMessage,
        di,
    )
}
