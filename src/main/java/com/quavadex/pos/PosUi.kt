/*
 * Builds the screens' views in code as extension functions on MainActivity, with every size
 * passing through dp() and every background coming from rounded(). label, button, input, card and
 * row combine into the layouts the screens assemble, and yuan formats cent amounts for display.
 * background and fail form the async path: work runs on a new thread, its Result returns on the UI
 * thread, and a failure is reported through a Toast and an optional status view.
 */
package com.quavadex.pos

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.quavadex.pos.domain.formatCentText

/*
 * The screens' shared palette and view helpers, the same as PickupVerifyView's: views built in
 * code, rounded GradientDrawables, sizes through MainActivity.dp().
 */

internal const val COLOR_ORANGE = 0xfff97316.toInt()
internal const val PALE_ORANGE = 0xfff9ede3.toInt()
internal const val COLOR_BLACK = 0xff1d2129.toInt()
internal const val WARM_CANVAS = 0xfff5f6f8.toInt()
internal const val WARM_SURFACE = 0xfff5f6f8.toInt()
internal const val WARM_BORDER = 0xffecedef.toInt()
internal const val WARM_MUTED = 0xff6b6e72.toInt()
internal const val WARM_INK = 0xff333333.toInt()
internal const val COLOR_GREEN = 0xff16a34a.toInt()
internal const val COLOR_RED = 0xffdc2626.toInt()

internal fun MainActivity.label(text: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    if (bold) setTypeface(Typeface.DEFAULT_BOLD)
}

/**
 * Primary buttons get the orange fill with white text, and the others get a white fill with a
 * bordered outline; turning off isAllCaps keeps the text exactly as passed.
 */
internal fun MainActivity.button(text: String, primary: Boolean, onClick: () -> Unit): Button = Button(this).apply {
    this.text = text
    textSize = 14f
    isAllCaps = false
    setTextColor(if (primary) Color.WHITE else COLOR_BLACK)
    background = if (primary) rounded(COLOR_ORANGE, 7) else rounded(Color.WHITE, 7, WARM_BORDER)
    setOnClickListener { onClick() }
}

internal fun MainActivity.input(hint: String, value: String = ""): EditText = EditText(this).apply {
    this.hint = hint
    setText(value)
    textSize = 15f
    isSingleLine = true
    setTextColor(COLOR_BLACK)
    setPadding(dp(10), dp(8), dp(10), dp(8))
    background = rounded(Color.WHITE, 8, WARM_BORDER)
}

/**
 * Both radius and the 1 dp stroke width are converted through dp; when stroke is null the drawable
 * has no outline.
 */
internal fun MainActivity.rounded(color: Int, radius: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    cornerRadius = dp(radius).toFloat()
    if (stroke != null) setStroke(dp(1), stroke)
}

/** A white rounded card, vertical. */
internal fun MainActivity.card(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(16), dp(12), dp(16), dp(12))
    background = rounded(Color.WHITE, 10, WARM_BORDER)
}

/**
 * Every child, including the last one, gets wrap-content size and an 8 dp end margin.
 */
internal fun MainActivity.row(vararg views: View): LinearLayout = LinearLayout(this).apply {
    gravity = android.view.Gravity.CENTER_VERTICAL
    views.forEach { addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }) }
}

/** Cents as yuan text, e.g. 1234 → "¥12.34", -727 → "-¥7.27". */
internal fun yuan(cent: Long): String = (if (cent < 0) "-¥" else "¥") + formatCentText(kotlin.math.abs(cent))

/** -1 is MATCH_PARENT and -2 WRAP_CONTENT, as in PickupVerifyView. */
internal fun lp(width: Int, height: Int, weight: Float = 0f, top: Int = 0): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(width, height, weight).apply { topMargin = top }

/** Failures show as a Toast and on the status line, with the exception's message. */
internal fun MainActivity.fail(status: TextView?, what: String, error: Throwable) {
    // A null exception message falls back to the class's simple name, so the text after the prefix
    // is never empty; when status is null, only the Toast appears.
    val message = "$what：${error.message ?: error.javaClass.simpleName}"
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    status?.text = message
}

/** Runs [work] on a Thread and hands its result to [done] on the UI thread. */
internal fun <T> MainActivity.background(work: () -> T, done: (Result<T>) -> Unit) {
    // Each call starts a new thread. runCatching turns any thrown Throwable into a failed Result,
    // so work never crashes that thread and done always runs on the UI thread.
    Thread {
        val result = runCatching(work)
        runOnUiThread { done(result) }
    }.start()
}
