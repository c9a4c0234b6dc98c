/*
 * Pairs a print job with a numeric task id.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.PrintJob

data class PendingPrintTask(
    val taskId: Long,
    val job: PrintJob,
)
