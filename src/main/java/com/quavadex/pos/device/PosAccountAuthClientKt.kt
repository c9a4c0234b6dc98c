@file:JvmName("PosAccountAuthClientKt")

package com.quavadex.pos.device

import org.json.JSONObject

fun parseDeviceBinding(dev: JSONObject): PosDeviceBinding? {
    val credential = dev.optString("credential")
    val deviceCode = dev.optString("deviceCode")
    val serialNumber = dev.optString("serialNumber")
    if (credential.isBlank() || deviceCode.isBlank() || serialNumber.isBlank()) return null
    return PosDeviceBinding(
        credential = credential,
        deviceCode = deviceCode,
        serialNumber = serialNumber,
        warehouseId = dev.optString("warehouseId"),
        warehouseName = dev.optString("warehouseName"),
    )
}

fun loginFailureMessage(statusCode: Int, response: String): String {
    val apiMessage = runCatching { JSONObject(response).optString("message") }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        .orEmpty()
    return "$apiMessage（HTTP $statusCode"
}
