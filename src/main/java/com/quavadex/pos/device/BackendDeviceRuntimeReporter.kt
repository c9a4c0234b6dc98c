/*
 * Serializes the self-check results into one JSON body, made of the serial number plus a checks
 * array with one object per result, and posts it through the injected transport with no
 * idempotency key. An empty list still sends an empty checks array.
 */
package com.quavadex.pos.device

import com.quavadex.pos.domain.DeviceCheckResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the device self-check results to the backend. A failed request throws from the transport.
 */
class BackendDeviceRuntimeReporter(
    private val transport: (method: String, path: String, body: String?, idempotencyKey: String?) -> String,
    private val serialNumber: String,
) : DeviceRuntimeReporter {
    @Throws(JSONException::class)
    override fun report(checks: List<DeviceCheckResult>) {
        // status is sent as the enum constant's name, so renaming a constant changes the value the
        // backend receives.
        val body = JSONObject()
            .put("serialNumber", serialNumber)
            .put(
                "checks",
                JSONArray(
                    checks.map { check ->
                        JSONObject()
                            .put("capability", check.capability)
                            .put("status", check.status.name)
                            .put("message", check.message)
                    },
                ),
            )
            .toString()
        // Only success matters; the response body is not read.
        transport("POST", "/devices/runtime-report", body, null)
    }
}
