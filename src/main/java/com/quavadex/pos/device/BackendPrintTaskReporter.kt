/*
 * Keeps print tasks on the backend through an injected transport function, which takes a method, a
 * path, an optional body and an optional idempotency key and returns the response body as text.
 * queue posts a job and reads back the new task id. record posts a job as the result of an
 * existing task. pending reads the open tasks. Jobs go out through toJson and come back through
 * toPrintJob, so a field added to PrintJob must be added to both.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.PrintJob
import com.quavadex.pos.domain.PrintStatus
import com.quavadex.pos.domain.PrintType
import org.json.JSONObject

/**
 * Keeps print tasks on the backend: queues a job, records its result and lists the pending ones.
 * A job travels as JSON with PrintJob's own property names, enums by name and null fields left out.
 */
class BackendPrintTaskReporter(
    private val transport: (method: String, path: String, body: String?, idempotencyKey: String?) -> String,
) : PrintTaskReporter {
    /**
     * Each element of the response's data array pairs a taskId with its job; an empty array gives
     * an empty list, because the range 0 until 0 maps nothing.
     */
    override fun pending(): List<PendingPrintTask> {
        val rows = JSONObject(transport("GET", "/devices/print-tasks/pending", null, null)).requiredArray("data")
        return (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            PendingPrintTask(taskId = row.requiredLong("taskId"), job = row.requiredObject("job").toPrintJob())
        }
    }

    /**
     * The task id is read from data.taskId of the response. The nullable return type comes from
     * the interface; this body returns whatever requiredLong yields.
     */
    override fun queue(job: PrintJob): Long? {
        val response = transport("POST", "/devices/print-tasks", job.toJson().toString(), null)
        return JSONObject(response).requiredObject("data").requiredLong("taskId")
    }

    /**
     * The response body is not read, so the request itself is the call's only effect.
     */
    override fun record(taskId: Long, result: PrintJob) {
        transport("POST", "/devices/print-tasks/$taskId/result", result.toJson().toString(), null)
    }

    /** JSONObject.put with a null value leaves the key out. */
    private fun PrintJob.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("type", type.name)
        .put("orderId", orderId)
        .put("orderItemId", orderItemId)
        .put("status", status.name)
        .put("message", message)
        .put("qrPayload", qrPayload)
        .put("productName", productName)
        .put("skuName", skuName)
        .put("netWeightGram", netWeightGram)
        .put("specWeightGram", specWeightGram)
        .put("unitPriceCent", unitPriceCent)
        .put("quantity", quantity)
        .put("actualAmountCent", actualAmountCent)
        .put("amountEstimated", amountEstimated)
        .put("weighedAtEpochMs", weighedAtEpochMs)

    /**
     * Reverses toJson. A missing message becomes an empty string, a missing amountEstimated
     * becomes false, and quantity is read as a Long and then narrowed with toInt.
     * PrintType.valueOf and PrintStatus.valueOf throw IllegalArgumentException for a name that is
     * not one of the enum's constants.
     */
    private fun JSONObject.toPrintJob(): PrintJob = PrintJob(
        id = requiredString("id"),
        type = PrintType.valueOf(requiredString("type")),
        orderId = requiredString("orderId"),
        orderItemId = optionalString("orderItemId"),
        status = PrintStatus.valueOf(requiredString("status")),
        message = optionalString("message").orEmpty(),
        qrPayload = optionalString("qrPayload"),
        productName = optionalString("productName"),
        skuName = optionalString("skuName"),
        netWeightGram = optionalLong("netWeightGram"),
        specWeightGram = optionalLong("specWeightGram"),
        unitPriceCent = optionalLong("unitPriceCent"),
        quantity = optionalLong("quantity")?.toInt(),
        actualAmountCent = optionalLong("actualAmountCent"),
        amountEstimated = optBoolean("amountEstimated", false),
        weighedAtEpochMs = optionalLong("weighedAtEpochMs"),
    )
}
