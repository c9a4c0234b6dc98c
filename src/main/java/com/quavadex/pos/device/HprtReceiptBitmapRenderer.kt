package com.quavadex.pos.device

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.quavadex.pos.domain.PrintJob
import java.time.Instant
import java.time.ZoneId

/**
 * Renders a [PrintJob] into an HPRT-friendly receipt [Bitmap].
 *
 * The receipt is printed as a **label** through [HprtLabelPrinterAdapter]. Width and height are
 * fixed; every line is drawn at a fixed position, so optional lines that are skipped leave a gap.
 *
 * Concurrency: this object is stateless; the caller owns the returned [Bitmap]
 * and is expected to recycle it after the SDK has consumed it (the printer
 * adapter does so in its `finally` block).
 */
object HprtReceiptBitmapRenderer {

    /** Receipt bitmap width in pixels. */
    private const val WIDTH_PX = 448
    /** Receipt bitmap height in pixels. */
    private const val HEIGHT_PX = 520

    /**
     * Draws on a fresh white bitmap every call. Text is never wrapped, so long values are cut by
     * character count, not by measured width.
     */
    fun render(job: PrintJob): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH_PX, HEIGHT_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 36f
            isFakeBoldText = true
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 22f
        }
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 24f
        }
        val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 18f
        }

        canvas.drawText("示例超市", 24f, 54f, titlePaint)
        // A null message prints the generic title, so this line is never left blank.
        canvas.drawText(job.message ?: "小票", 24f, 96f, bodyPaint)

        canvas.drawText("单号: ${job.orderId.take(30)}", 24f, 140f, detailPaint)
        // A null product prints "-", but the line is always drawn. The lines below are skipped
        // entirely when empty.
        canvas.drawText("商品: ${job.productName?.take(22) ?: "-"}", 24f, 178f, detailPaint)
        job.skuName?.takeIf { it.isNotBlank() }?.let {
            canvas.drawText("规格: ${it.take(24)}", 24f, 216f, detailPaint)
        }
        job.qrPayload?.takeIf { it.isNotBlank() }?.let {
            canvas.drawText("取货码: $it", 24f, 254f, detailPaint)
        }
        // Zero or negative amounts skip the line. Example: 1234 cents becomes "12.34" and 5 cents
        // becomes "0.05".
        job.actualAmountCent?.takeIf { it > 0 }?.let { cent ->
            val yuan = "%d.%02d".format(cent / 100, cent % 100)
            canvas.drawText("金额: ¥$yuan", 24f, 292f, detailPaint)
        }
        // This is the render time in the device's time zone, not a time carried by the job.
        canvas.drawText("时间: ${formatTime(System.currentTimeMillis())}", 24f, 330f, detailPaint)

        // Divider + footer.
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        canvas.drawLine(24f, 366f, WIDTH_PX - 24f, 366f, dividerPaint)
        canvas.drawText("谢谢惠顾 · 欢迎再次光临", 24f, 408f, bodyPaint)
        canvas.drawText("示例超市会员商店 · 小票存根", 24f, 446f, smallPaint)

        return bitmap
    }

    private fun formatTime(epochMillis: Long): String {
        val instant = Instant.ofEpochMilli(epochMillis)
        val zoned = instant.atZone(ZoneId.systemDefault())
        // The ISO local date-time cut to 16 characters ends at the minutes, dropping seconds and
        // fractions.
        return zoned.toLocalDateTime().toString().take(16)
    }
}
