/*
 * Stores a weighing dialog's views and state and, when run, forwards them to a static MainActivity
 * method. open, busy, weighedNet and tareSource are Ref boxes, so that method reads and writes the
 * same values that other holders of those boxes see.
 */
package com.quavadex.pos

import android.widget.Button
import android.widget.TextView

import com.quavadex.pos.domain.TareSource

import kotlin.jvm.internal.Ref

// Runnable that hands its captured dialog views and state back to MainActivity.
internal class DialogUpdateRunnable(
    private val activity: MainActivity,
    private val itemId: String,
    private val open: Ref.BooleanRef,
    private val confirm: Button,
    private val busy: Ref.BooleanRef,
    private val weighedNet: Ref.LongRef,
    private val tareSource: Ref.ObjectRef<TareSource>,
    private val limits: String,
    private val live: TextView,
    private val stability: TextView,
    private val weigh: Button,
    private val tare: Button,
    private val status: TextView,
    private val readFailure: String,
) : Runnable {
    /**
     * run takes no input of its own, and readFailure is passed through unchanged as the last
     * argument.
     */
    override fun run(): Unit = MainActivity.runDialogUpdate(
        activity,
        itemId,
        open,
        confirm,
        busy,
        weighedNet,
        tareSource,
        limits,
        live,
        stability,
        weigh,
        tare,
        status,
        readFailure,
    )
}
