/*
 * Draws a label for a print job into a fixed-size white bitmap with black text. The weighed layout
 * is used when netWeightGram is present, and the counted layout otherwise. Both layouts share the
 * header, rule and footer, but the weighed one has one extra 34 px row, so its rule and footer sit
 * 34 px lower.
 */
package com.quavadex.pos.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.quavadex.pos.domain.PrintJob

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * 把一个 [PrintJob] 渲染成 448×320 的标签位图，供汉印标签机打印。
 * 有净重的按称重板式出，否则按计件板式出。
 */
object HprtLabelBitmapRenderer {
    private const val WIDTH_PX = 448
    private const val HEIGHT_PX = 320

    /**
     * The caller owns the returned bitmap; the label printer adapter recycles it in a finally
     * block after printing.
     */
    fun render(job: PrintJob): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH_PX, HEIGHT_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
        }

        // ---- 通用抬头 ----
        paint.textSize = 34f
        paint.isFakeBoldText = true
        canvas.drawText("示例门店", 24f, 52f, paint)

        paint.textSize = 25f
        paint.isFakeBoldText = false
        // Product names are cut to 18 characters, and a null name prints a fixed caption instead.
        canvas.drawText(job.productName?.take(18) ?: "线上订单履约标签", 24f, 92f, paint)

        paint.textSize = 20f
        val weight = job.netWeightGram
        when {
            // ---- 称重标签 ----
            weight != null -> {
                // 有规格重量时显示规格重量，否则退到 SKU 名
                val specLeft = job.specWeightGram?.let { "规格 ${formatWeight(it)}" }
                    ?: "规格 ${(job.skuName ?: "").take(14)}"
                // A zero or missing unit price leaves the right column empty rather than printing
                // ¥0.00.
                val unitText = job.unitPriceCent?.takeIf { it > 0 }?.let { "¥${formatCent(it)}" }
                drawRow(canvas, paint, specLeft, unitText, y = 126f)

                val totalText = job.actualAmountCent?.let { "¥${formatCent(it)}" }
                drawRow(canvas, paint, "净重 ${formatWeight(weight)}", totalText, y = 160f)
                canvas.drawText("×${job.quantity ?: 1}份", 24f, 194f, paint)
                canvas.drawText("订单: ${job.orderId.take(28)}", 24f, 228f, paint)
            }
            // ---- 非称重标签（计件） ----
            else -> {
                val skuText = job.skuName?.take(14) ?: ""
                val lineAmount = job.actualAmountCent?.let { "¥${formatCent(it)}" }
                drawRow(canvas, paint, "规格 $skuText", lineAmount, y = 126f)
                canvas.drawText("×${job.quantity ?: 1}份", 24f, 160f, paint)
                canvas.drawText("订单: ${job.orderId.take(28)}", 24f, 194f, paint)
            }
        }

        paint.strokeWidth = 2f
        // The rule's position follows the layout, because the weighed layout has one more text row
        // above it.
        val lineY = if (weight != null) 256f else 222f
        canvas.drawLine(24f, lineY, WIDTH_PX - 24f, lineY, paint)

        paint.textSize = 18f
        if (weight != null) {
            // The footer reads settled only when an amount exists and is not estimated; otherwise
            // it uses the per-item labelling wording.
            val status = if (job.actualAmountCent != null && !job.amountEstimated) " · 已结算" else " · 逐件出标"
            canvas.drawText("称重: ${formatTime(job.weighedAtEpochMs)}$status", 24f, 288f, paint)
        } else {
            canvas.drawText("扫码核对 · ${formatTime(job.weighedAtEpochMs)}", 24f, 254f, paint)
        }

        return bitmap
    }

    /** 左列描述 + 右列金额，右对齐。 */
    private fun drawRow(canvas: Canvas, paint: Paint, left: String, right: String?, y: Float) {
        canvas.drawText(left, 24f, y, paint)
        if (right != null) {
            val width = paint.measureText(right)
            // The text is measured with the current paint so that it ends 24 px from the right
            // edge, which means textSize must be set before the call.
            canvas.drawText(right, WIDTH_PX - 24f - width, y, paint)
        }
    }

    private fun formatCent(value: Long?): String {
        val cent = value ?: 0L
        // Prints integer yuan and two-digit fen: 1234 gives 12.34, 5 gives 0.05, and null gives
        // 0.00.
        return "%d.%02d".format(cent / 100, cent % 100)
    }

    private fun formatWeight(gram: Long?): String {
        val value = gram ?: 0L
        return if (value >= 1000) {
            val kg = value / 1000.0
            // Whole kilograms drop the decimals, so 2000 g gives 2kg, while 1500 g gives 1.50kg;
            // Locale.ROOT keeps the dot as the separator. Below 1000 g, the value prints in grams.
            if (kg == Math.floor(kg)) "${kg.toInt()}kg" else "%.2fkg".format(Locale.ROOT, kg)
        } else {
            "${value}g"
        }
    }

    private fun formatTime(epochMillis: Long?): String {
        if (epochMillis == null) return "-"
        val instant = Instant.ofEpochMilli(epochMillis)
        val zoned = instant.atZone(ZoneId.systemDefault())
        // The ISO text of the local date-time, in the device time zone, is cut to 16 characters to
        // keep the date, hour and minute.
        return zoned.toLocalDateTime().toString().take(16)
    }
}
