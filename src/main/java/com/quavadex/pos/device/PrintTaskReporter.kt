/*
 * Contract for listing, queuing and recording print tasks; queue may return no task id.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.PrintJob

interface PrintTaskReporter {
    fun pending(): List<PendingPrintTask>
    fun queue(job: PrintJob): Long?
    fun record(taskId: Long, result: PrintJob)
}
