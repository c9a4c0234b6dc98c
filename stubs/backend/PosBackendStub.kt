// Stand-in for the store's backend (the 履约 POS REST API under /api/v1): a small in-memory server
// written from what the app's own callers send and read (BackendFulfillmentGateway,
// HttpUrlConnectionTransport, PosAccountAuthClient, DeviceBindingClient, the device reporters).
// State is loaded from stubs/backend-data.json at start; every answer is computed from that state
// and the request, and what a request changes stays changed until the server stops.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refusal: its HTTP status and the "message" the app shows. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

/** NONE, the cashier's "Bearer <access token>", or the bound device's "Device <credential>". */
enum class Auth { NONE, BEARER, DEVICE }

class Req(val query: Map<String, String>, private val text: String, val base: String) {
    var session: Session? = null
    var device: Device? = null
    val user get() = session!!
    val dev get() = device!!
    val body: JSONObject by lazy { if (text.isBlank()) JSONObject() else JSONObject(text) }
}

class Route(val method: String, val pattern: Regex, val auth: Auth, val handler: (Req, List<String>) -> Any)

class PosBackendStub(private val seed: File = File("stubs/backend-data.json")) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = checkNotNull(server) { "server not started" }.address.port

    fun start(port: Int): PosBackendStub {
        stop()
        val state = Backend(JSONObject(seed.readText()))
        val routes = state.routes()
        val replies = HashMap<String, ByteArray>()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { serve(it, state, routes, replies) }
            pool = Executors.newFixedThreadPool(4).also { executor = it }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun serve(ex: HttpExchange, state: Backend, routes: List<Route>, replies: HashMap<String, ByteArray>) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes = try {
            val path = ex.requestURI.rawPath.removePrefix(PREFIX)
            val found = routes.filter { ex.requestURI.rawPath.startsWith(PREFIX) && it.pattern.matches(path) }
            if (found.isEmpty()) fail(404, "接口不存在：${ex.requestURI.rawPath}")
            val route = found.firstOrNull { it.method == ex.requestMethod } ?: fail(405, "不支持 ${ex.requestMethod} 请求")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val kv = it.split('=', limit = 2).map { s -> URLDecoder.decode(s, "UTF-8") }
                kv[0] to kv.getOrElse(1) { "" }
            }
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
            val req = Req(query, ex.requestBody.readBytes().toString(Charsets.UTF_8), "http://$host$PREFIX")
            // A repeated Idempotency-Key (refund, dispatch) gets the first answer again; weighing is
            // told apart by deviceEventId instead.
            val key = ex.requestHeaders.getFirst("Idempotency-Key")?.takeIf { !path.endsWith("/weigh-results") }
                ?.let { "$it ${ex.requestMethod} $path ${ex.requestHeaders.getFirst("Authorization")}" }
            synchronized(state) {
                authorize(state, route.auth, ex.requestHeaders.getFirst("Authorization").orEmpty(), req)
                key?.let { replies[it] } ?: when (val result = route.handler(req, route.pattern.matchEntire(path)!!.groupValues.drop(1))) {
                    is ByteArray -> result.also { type = "image/png" }
                    else -> JSONObject().put("data", result).toString().toByteArray().also { if (key != null) replies[key] = it }
                }
            }
        } catch (e: Exception) {
            // A request missing a field or with a wrongly typed one gets 400 with the parser's words.
            status = (e as? ApiError)?.status ?: if (e is JSONException) 400 else 500
            val message = if (e is ApiError) e.message else "请求无法处理：${e.message ?: e.javaClass.simpleName}"
            JSONObject().put("message", message).toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun authorize(state: Backend, auth: Auth, header: String, req: Req) {
        val scheme = header.substringBefore(' ').trim()
        val credential = header.substringAfter(' ', "").trim()
        if (auth == Auth.BEARER) {
            req.session = state.sessions[credential]?.takeIf { scheme == "Bearer" } ?: fail(401, "登录已过期，请重新登录")
        }
        if (auth == Auth.DEVICE) {
            req.device = state.devices.firstOrNull { it.credential == credential && scheme == "Device" }
                ?: fail(401, "设备凭证无效或已失效，请重新绑定设备")
        }
    }

    companion object {
        const val PREFIX = "/api/v1"
    }
}

fun main(args: Array<String>) {
    val stub = PosBackendStub(File(args.getOrNull(1) ?: "stubs/backend-data.json")).start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println("http://127.0.0.1:${stub.port}${PosBackendStub.PREFIX}")
    Thread.currentThread().join()
}

// ---- small helpers shared by the handlers ----

/** A JSON object of the given pairs; a null value leaves its key out. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { for ((k, v) in pairs) if (v != null) put(k, v) }

fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name).trim().ifEmpty { null }

fun JSONObject.lng(name: String): Long? = when (val v = opt(name)) {
    is Number -> v.toLong()
    is String -> v.trim().toLongOrNull()
    else -> null
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun yuan(cent: Long): String = "%d.%02d".format(cent / 100, cent % 100)

/** A plain one-colour PNG. */
fun plainPng(width: Int, height: Int, rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb)
    ImageIO.write(image, "png", out)
}.toByteArray()
