/*
 * Stands in for a label or receipt printer by returning each job as a copy marked printed, with a
 * message naming the type and job id.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus
import com.quavadex.pos.domain.PrintType

internal class MockPrinterAdapter(private val type: PrintType) : LabelPrinterAdapter, ReceiptPrinterAdapter {
    override fun print(job: PrintJob): PrintJob {
        return job.copy(
            status = PrintStatus.PRINTED,
            message = "Mock ${type.name} printer accepted job ${job.id}",
        )
    }
}
