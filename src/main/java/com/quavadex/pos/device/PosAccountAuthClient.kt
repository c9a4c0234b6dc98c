/*
 * Posts JSON to two auth endpoints under baseUrl: login trades a username and password for access
 * and refresh tokens plus an optional device binding, and refresh trades a refresh token for a new
 * pair. Both read the body from the success or error stream, throw IllegalStateException built by
 * loginFailureMessage on any non-2xx status, then take the tokens from the data object.
 */
package com.quavadex.pos.device

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class PosAccountAuthClient(private val baseUrl: String) {
    fun login(
        username: String,
        password: String,
        deviceCode: String? = null,
    ): PosAccountLoginResult {
        // Blank input fails before any network call, and the password is sent untrimmed.
        require(username.trim().isNotBlank()) { "" }
        require(password.isNotBlank()) { "" }
        val conn = (URL("$baseUrl/auth/password-login").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // deviceCode is sent only when it is non-blank after trimming.
        val payload = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("clientType", "ANDROID_POS")
            .apply { deviceCode?.trim()?.takeIf { it.isNotBlank() }?.let { put("deviceCode", it) } }
            .toString()
        conn.outputStream.use { os -> os.write(payload.toByteArray(Charsets.UTF_8)) }
        // Error statuses make inputStream throw, so the error stream is read instead, falling back
        // to an empty body.
        val response = runCatching {
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        }.getOrElse {
            conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
        }
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException(loginFailureMessage(conn.responseCode, response))
        }
        // A 2xx reply without data or either token still fails, with JSONException.
        val data = JSONObject(response).getJSONObject("data")
        return PosAccountLoginResult(
            username = username.trim(),
            accessToken = data.getString("accessToken"),
            refreshToken = data.getString("refreshToken"),
            device = data.optJSONObject("device")?.let(::parseDeviceBinding),
        )
    }

    /** 刷新 access token（不需要密码）。 */
    fun refresh(refreshToken: String): PosAccountLoginResult {
        val conn = (URL("$baseUrl/auth/pos-refresh").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val payload = JSONObject()
            .put("refreshToken", refreshToken.trim())
            .toString()
        conn.outputStream.use { os -> os.write(payload.toByteArray(Charsets.UTF_8)) }
        val response = runCatching {
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        }.getOrElse {
            conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }.orEmpty()
        }
        if (conn.responseCode !in 200..299) {
            throw IllegalStateException(loginFailureMessage(conn.responseCode, response))
        }
        // Unlike login, the username comes from the server and device stays null.
        val data = JSONObject(response).getJSONObject("data")
        return PosAccountLoginResult(
            username = data.getString("username"),
            accessToken = data.getString("accessToken"),
            refreshToken = data.getString("refreshToken"),
        )
    }
}

/**
 * optString gives an empty string for missing keys, so any blank credential, deviceCode or
 * serialNumber yields null, while the warehouse fields may stay empty.
 */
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
    // Non-JSON bodies and blank messages leave apiMessage empty, so only the status part remains;
    // for example, a 401 with message bad yields bad followed by HTTP 401.
    val apiMessage = runCatching { JSONObject(response).optString("message") }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        .orEmpty()
    return "$apiMessage（HTTP $statusCode"
}
