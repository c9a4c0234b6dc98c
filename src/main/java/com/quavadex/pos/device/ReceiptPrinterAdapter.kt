/*
 * Printer contract that takes a job and returns a PrintJob as its result.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.PrintJob

interface ReceiptPrinterAdapter {
    fun print(job: PrintJob): PrintJob
}
