package com.quavadex.pos

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

// PLACEHOLDER until the weigh dialog (issue 7) is written.
internal fun MainActivity.Companion.onDialogShown(
    dialog: AlertDialog, activity: MainActivity, button: Button, button1: Button, button2: Button, button3: Button,
    button4: Button, text: String, flagA: Ref.BooleanRef, flagB: Ref.BooleanRef, view: TextView, view1: TextView,
    text1: String, text2: String, longRef: Ref.LongRef, objRef: Ref.ObjectRef<*>, view2: TextView, di: DialogInterface,
): Unit = TODO()

internal fun MainActivity.Companion.runDialogUpdate(
    activity: MainActivity, text: String, flagA: Ref.BooleanRef, button: Button, flagB: Ref.BooleanRef, longRef: Ref.LongRef,
    objRef: Ref.ObjectRef<*>, text2: String, view: TextView, view1: TextView, button1: Button, button2: Button,
    view2: TextView, text3: String,
): Unit = TODO()
