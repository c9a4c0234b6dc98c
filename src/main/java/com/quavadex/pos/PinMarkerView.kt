/*
 * Draws the pin in onDraw from the view's current width and height: a filled circle head near the
 * top, a filled triangle tail down to the bottom edge, an optional ring and bold centered text.
 * Every size except the 2 dp top offset and the stroke scales with the width.
 */
package com.quavadex.pos

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View

// A drawn map pin: circle head with a label + pointed tail tip at bottom.
internal class PinMarkerView(
    private val activity: MainActivity,
    private val bgColor: Int,
    private val borderColor: Int,
    private val textColor: Int,
    private val text: String,
) : View(activity) {

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = w / 2f
        // The head radius is 36% of the width. For example, a 100 px wide view gets a 36 px
        // radius, with its center 36 px plus 2 dp below the top.
        val headR = w * 0.36f
        val headCy = headR + activity.dp(2).toFloat()
        // The stroke is 1.5 dp converted to pixels, and it also sets the gap between the tail tip
        // and the bottom edge.
        val stroke = 1.5f * resources.displayMetrics.density

        paint.style = Paint.Style.FILL
        paint.color = bgColor
        canvas.drawCircle(cx, headCy, headR, paint)

        val tail = Path()
        val tailHalf = headR * 0.62f
        tail.moveTo(cx - tailHalf, headCy + tailHalf)
        // The tip sits one stroke width above the bottom edge, and the tail's base corners lie 62%
        // of the radius out from the head center.
        tail.lineTo(cx, h - stroke)
        tail.lineTo(cx + tailHalf, headCy + tailHalf)
        tail.close()
        canvas.drawPath(tail, paint)

        // A transparent border color skips the ring entirely.
        if (borderColor != Color.TRANSPARENT) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.color = borderColor
            // The radius shrinks by half the stroke, because the stroke is centered on the path;
            // this keeps the ring's outer edge on the head's edge.
            canvas.drawCircle(cx, headCy, headR - paint.strokeWidth / 2f, paint)
        }

        paint.style = Paint.Style.FILL
        paint.color = textColor
        paint.textSize = headR * 1.02f
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT_BOLD
        // Lowering the baseline by 36% of the text size roughly centers the glyphs vertically on
        // headCy.
        canvas.drawText(text, cx, headCy + paint.textSize * 0.36f, paint)
    }
}
