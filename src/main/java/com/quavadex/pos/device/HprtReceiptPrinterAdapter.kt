/*
 * Renders the job to a bitmap, prints it through the label printer, and returns a copy of the job
 * marked printed or failed, with the printer's error text on failure.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus

/** Prints receipts as bitmaps on 56mm label paper through the HPRT label printer. */
class HprtReceiptPrinterAdapter(
    private val labelPrinter: HprtLabelPrinterAdapter
) : ReceiptPrinterAdapter {

    override fun print(job: PrintJob): PrintJob {
        val bitmap = HprtReceiptBitmapRenderer.render(job)
        try {
            val error = labelPrinter.printBitmap(bitmap, "小票")
            return if (error == null) {
                job.copy(status = PrintStatus.PRINTED, message = "汉印小票打印成功（56mm 标签纸）")
            } else {
                job.copy(status = PrintStatus.FAILED, message = "汉印小票打印失败：$error")
            }
        } finally {
            // Runs even if printBitmap throws, so the bitmap is freed and the exception still
            // reaches the caller.
            bitmap.recycle()
        }
    }
}
