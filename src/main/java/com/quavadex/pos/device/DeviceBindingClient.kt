/*
 * Binds this device to the backend by posting whichever identifiers are present to the bind
 * endpoint. On success it stores the returned credential through DeviceCredentialStore and returns
 * the assigned device details. Non-2xx responses become user-facing messages through
 * bindingFailureMessage, which takes a server message from a top-level or a nested error field.
 */
package com.quavadex.pos.device

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class DeviceBindingClient(
    baseUrl: String,
    private val deviceCode: String,
    private val serialNumber: String,
    private val credentialStore: DeviceCredentialStore
) {
    /**
     * Trailing slashes are stripped so that appending "/devices/bind" gives exactly one slash, and
     * a blank URL fails construction.
     */
    private val baseUrl = baseUrl.trim().trimEnd('/').also { require(it.isNotBlank()) }

    fun bind(bindingCode: String): DeviceBindingResult {
        val normalizedBindingCode = bindingCode.trim().uppercase()
        // After trimming and uppercasing, the code must be empty or exactly 12 characters from 0-9
        // and A-F, so "ab12cd34ef56" passes.
        require(normalizedBindingCode.isEmpty() || normalizedBindingCode.matches(Regex("[0-9A-F]{12}"))) {
            "绑定码应为 12 位数字或大写字母"
        }
        require(deviceCode.isNotBlank() || serialNumber.isNotBlank() || normalizedBindingCode.isNotEmpty()) {
            "设备编号 / 机身序列号 / 绑定码至少填一项"
        }
        val body = JSONObject().apply {
            if (deviceCode.isNotBlank()) put("deviceCode", deviceCode)
            if (serialNumber.isNotBlank()) put("serialNumber", serialNumber)
            if (normalizedBindingCode.isNotEmpty()) put("bindingCode", normalizedBindingCode)
        }.toString()
        val connection = (URL("$baseUrl/devices/bind").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode sends the request, and a null error stream yields an empty payload.
        val payload = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) throw IllegalStateException(bindingFailureMessage(connection.responseCode, payload))
        // Missing data or fields throw JSONException, and the credential is saved before the
        // result fields are read.
        val data = JSONObject(payload).getJSONObject("data")
        credentialStore.save(data.getString("credential"))
        return DeviceBindingResult(
            deviceId = data.getLong("deviceId"),
            deviceCode = data.getString("deviceCode"),
            profileCode = data.optString("profileCode"),
            warehouseId = data.optString("warehouseId")
        )
    }
}

fun bindingFailureMessage(statusCode: Int, response: String): String {
    // A body that is not JSON yields an empty message, so the status-specific fallback text below
    // is used.
    val message = runCatching {
        val root = JSONObject(response)
        root.optString("message").ifBlank { root.optJSONObject("error")?.optString("message").orEmpty() }
    }.getOrDefault("")
    return when (statusCode) {
        // For example, a 409 response with {"error":{"message":"X"}} gives "绑定失败：X", while any 5xx
        // ignores the body.
        400, 403, 404, 409, 422 -> "绑定失败：" + message.ifBlank { "绑定码无效或设备信息不一致，请核对后重试" }
        in 500..599 -> "绑定失败：服务器暂时异常，请稍后重试"
        else -> "绑定失败：" + message.ifBlank { "服务器返回 HTTP $statusCode" }
    }
}
