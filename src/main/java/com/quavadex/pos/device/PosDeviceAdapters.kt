/*
 * Bundles every device and backend adapter a POS session uses, plus the device catalog, into one
 * value that can be closed as a unit. Both reporters default to no-op implementations, so callers
 * pass them only when runtime or print-task reporting is wanted.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeviceCatalogEntry
import com.quavadex.pos.domain.PrintJob

/** Hardware/backend adapter set. */
data class PosDeviceAdapters(
    val fulfillmentCodeScanner: FulfillmentCodeScanner,
    val productBarcodeScanner: ProductBarcodeScanner,
    val aiRecognitionAdapter: AiRecognitionAdapter,
    val aiLearningAdapter: AiLearningAdapter,
    val aiActivationAdapter: AiActivationAdapter,
    val electronicScaleAdapter: ElectronicScaleAdapter,
    val labelPrinterAdapter: LabelPrinterAdapter,
    val receiptPrinterAdapter: ReceiptPrinterAdapter,
    val gateway: FulfillmentGateway,
    val aiCatalogSyncAdapter: AiCatalogSyncAdapter,
    val deviceDiagnosticsAdapter: DeviceDiagnosticsAdapter,
    val deviceRuntimeReporter: DeviceRuntimeReporter = DeviceRuntimeReporter { },
    val printTaskReporter: PrintTaskReporter = object : PrintTaskReporter {
        // The default reporter keeps no queue, so nothing is ever pending.
        override fun pending(): List<PendingPrintTask> = emptyList()

        // Returns null, so a queued job gets no task id to record against.
        override fun queue(job: PrintJob): Long? = null

        override fun record(taskId: Long, result: PrintJob) = Unit
    },
    val catalog: List<DeviceCatalogEntry>
) : AutoCloseable {

    /** Closes each distinct closeable adapter once, ignoring failures. */
    override fun close() {
        // Only these four adapters are checked; the scanners, gateway and the other adapters are
        // not closed here.
        listOf(
            aiRecognitionAdapter,
            electronicScaleAdapter,
            labelPrinterAdapter,
            receiptPrinterAdapter
        ).filterIsInstance<AutoCloseable>().distinct().forEach { closeable ->
            runCatching { closeable.close() }
        }
    }
}
