/*
 * Prints jobs and raw bitmaps on an HPRT label printer and reports its status for diagnostics. The
 * printer is opened lazily on the first print or diagnosis and stays open until close. All three
 * paths take the same lock, so calls from several threads run one at a time and the open happens
 * once. Failures come back as text or check results rather than as exceptions.
 */
package com.quavadex.pos.device

import NorneZo.Printer.LabelPrinter

import android.content.Context
import android.graphics.Bitmap

import com.quavadex.pos.domain.DeviceCheckResult
import com.quavadex.pos.domain.DeviceCheckStatus
import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus

class HprtLabelPrinterAdapter(
    context: Context,
) : LabelPrinterAdapter, AutoCloseable {
    private val printer = LabelPrinter.getInstance(context.applicationContext)
    private val lock = Any()
    @Volatile
    private var opened = false

    override fun print(job: PrintJob): PrintJob {
        val bitmap = HprtLabelBitmapRenderer.render(job)
        return try {
            val error = printBitmap(bitmap, what = "标签")
            if (error == null) {
                job.copy(status = PrintStatus.PRINTED, message = "汉印标签打印成功")
            } else {
                job.copy(status = PrintStatus.FAILED, message = "汉印标签打印失败：$error")
            }
        } finally {
            // The bitmap is recycled even when printing throws, since the rendered bitmap is not
            // used after this call.
            bitmap.recycle()
        }
    }

    /**
     * 把位图送到汉印标签机打印。
     *
     * @return 失败原因，null 表示成功。
     */
    fun printBitmap(bitmap: Bitmap, what: String): String? = synchronized(lock) {
        runCatching {
            ensureOpen()
            // A nonzero status is turned into an exception, so the print is skipped and the status
            // message becomes the return value.
            HprtPrinterStatus.message(printer.GetStatus())?.let { error(it) }
            if (!printer.PrintLabelBitmap(bitmap)) {
                error("打印机拒绝了${what}任务")
            }
        }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
    }

    private fun ensureOpen() {
        if (opened) return
        // If Open fails, the flag stays false, so the next call tries to open the printer again.
        check(printer.Open()) { "无法打开汉印标签打印机" }
        opened = true
    }

    fun diagnose(): DeviceCheckResult = synchronized(lock) {
        runCatching {
            ensureOpen()
            val code = printer.GetStatus()
            val error = HprtPrinterStatus.message(code)
            if (error == null) {
                DeviceCheckResult("标签打印机", DeviceCheckStatus.PASS, "打印机就绪")
            } else {
                DeviceCheckResult("标签打印机", HprtPrinterStatus.checkStatus(code), error)
            }
        }.getOrElse {
            DeviceCheckResult("标签打印机", DeviceCheckStatus.FAIL, it.message ?: "打印机打开失败")
        }
    }

    /**
     * Close does nothing when the printer was never opened, and a later print or diagnosis reopens
     * it.
     */
    override fun close() = synchronized(lock) {
        if (opened) {
            printer.Close()
            opened = false
        }
    }
}
