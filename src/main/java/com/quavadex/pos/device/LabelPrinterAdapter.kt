/*
 * Defines printing a PrintJob, which hands a PrintJob back to the caller.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.PrintJob

interface LabelPrinterAdapter {
    fun print(job: PrintJob): PrintJob
}
