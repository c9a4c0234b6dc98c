/*
 * Sends one JSON HTTP request per call and returns the response body as text, or throws with a
 * Chinese message for the user. The class is itself a function of method, path, optional body and
 * optional idempotency key, so callers invoke it directly. The credential supplier is read on
 * every request, so a credential set after construction is used.
 */
package com.quavadex.pos.device

import com.quavadex.pos.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class HttpUrlConnectionTransport(
    private val baseUrl: String,
    private val deviceCredential: () -> String,
    private val authorizationScheme: String = "Device",
) : (String, String, String?, String?) -> String {
    override fun invoke(method: String, path: String, body: String?, idempotencyKey: String?): String {
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        val connection = (URL(baseUrl + normalizedPath).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            val credential = deviceCredential().trim()
            // A blank credential fails with IllegalStateException before any body is written. The
            // message depends on whether a Bearer cashier login or a device binding is missing.
            check(credential.isNotBlank()) {
                if (authorizationScheme == "Bearer") "收银员尚未登录"
                else "设备尚未绑定，请先输入后台生成的一次性绑定码"
            }
            setRequestProperty("Authorization", "$authorizationScheme $credential")
            runCatching { setRequestProperty("X-App-Version", "${BuildConfig.VERSION_NAME}-vc${BuildConfig.VERSION_CODE}") }
            idempotencyKey?.let { setRequestProperty("Idempotency-Key", it) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        if (body != null) {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        // If reading the success stream fails, the error stream is read instead, or an empty
        // string is used if there is none, so payload is never null.
        val payload = runCatching { connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } }
            .getOrElse { connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { stream -> stream.readText() }.orEmpty() }
        if (connection.responseCode !in 200..299) {
            // 优先取后端 JSON 中的 message；不是 JSON 时按状态码给出提示
            val message = payload.trim().takeIf { it.startsWith("{") }
                ?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
                ?: when (connection.responseCode) {
                    401 -> "登录已过期或设备未绑定，请重新登录/绑定"
                    404 -> "接口不存在（HTTP 404）"
                    in 500..599 -> "服务器正忙（可能正在发版重启），请稍后重试"
                    else -> "请求失败（HTTP ${connection.responseCode}）"
                }
            error(message)
        }
        return payload
    }
}
