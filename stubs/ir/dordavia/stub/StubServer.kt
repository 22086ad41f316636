// Stand-in for the app's API server, for running and testing the app here (not part of the app).
// This file: the HTTP server on 127.0.0.1 (JDK HttpServer), request reading (JSON and multipart),
// replies, errors in the shapes the app's Failures reads, and the stored files under /media/.
package ir.dordavia.stub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

class StubServer(port: Int = 0, accessTtlSeconds: Long = 3600, seed: File = File("stubs/seed.json")) {
    private val wanted = port
    private val state = State(seed)
    private val api = StubApi(state, accessTtlSeconds)
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Prints one line per request (the standalone start turns it on). */
    var log = false

    val port: Int get() = http?.address?.port ?: wanted
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0)
        val exec = Executors.newCachedThreadPool { r -> java.lang.Thread(r, "stub-http").apply { isDaemon = true } }
        server.executor = exec
        server.createContext("/") { serve(it) }
        server.start()
        http = server; pool = exec
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val uri = ex.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
            }
            val origin = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
            val call = Call(ex.requestMethod.uppercase(), uri.path, query, ex.requestHeaders, body, origin)
            synchronized(state) {
                if (call.path.startsWith("/media/") && call.method == "GET") {
                    val m = state.media[call.path] ?: fail(404, NOT_FOUND)
                    Reply(200, bytes = m.bytes, type = m.type)
                } else if (call.path.startsWith("/api/v1/")) api.handle(call) else fail(404, NOT_FOUND)
            }
        } catch (e: HttpError) {
            Reply(e.status, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("detail" to "خطای داخلی در سرور جایگزین."))
        }
        if (log) println("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        val out = reply.bytes ?: reply.json?.toString()?.toByteArray()
        ex.responseHeaders.set("Content-Type", reply.type)
        if (out == null || reply.status == 204) ex.sendResponseHeaders(reply.status, -1)
        else { ex.sendResponseHeaders(reply.status, out.size.toLong()); ex.responseBody.write(out) }
        ex.close()
    }
}

const val NOT_FOUND = "موردی که خواستید پیدا نشد."

fun dec(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

class Reply(
    val status: Int, val json: JsonElement? = null, val bytes: ByteArray? = null,
    val type: String = "application/json; charset=utf-8",
)

class HttpError(val status: Int, val body: JsonObject) : RuntimeException()

/** `{"detail": "…"}` */
fun fail(status: Int, detail: String): Nothing = throw HttpError(status, obj("detail" to detail))

/** `{"field": ["…"], …}` with status 400, when [errors] holds any. */
fun invalid(errors: Map<String, String>) {
    if (errors.isNotEmpty()) throw HttpError(400, JsonObject(errors.mapValues { JsonArray(listOf(JsonPrimitive(it.value))) }))
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to el(it.second) })

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::el))
    else -> error("not JSON: $v")
}

class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text get() = bytes.decodeToString()
}

/** One request: its path, query, body (JSON or multipart fields and files) and the caller. */
class Call(
    val method: String, val path: String, val query: Map<String, String>, private val headers: Headers,
    val body: ByteArray, val origin: String,
) {
    val segs = path.removePrefix("/api/v1/").trim('/').split('/')
    lateinit var user: Account
    fun header(name: String): String? = headers.getFirst(name)
    private val multipart = header("Content-Type").orEmpty().startsWith("multipart/", ignoreCase = true)

    val json: JsonObject by lazy {
        if (multipart || body.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }
            .getOrElse { fail(400, "بدنهٔ درخواست JSON معتبر نیست.") }
    }

    private val parts: List<Part> by lazy {
        if (!multipart) return@lazy emptyList()
        val boundary = header("Content-Type")!!.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail(400, "درخواست چندبخشی مرز ندارد.")
        val out = mutableListOf<Part>()
        runCatching {
            MultipartReader(Buffer().write(body), boundary).use { reader ->
                while (true) {
                    val p = reader.nextPart() ?: break
                    val cd = p.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(cd)?.groupValues?.get(1)
                    val filename = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
                    val bytes = p.body.readByteArray()
                    if (name != null) out += Part(name, filename, p.headers["Content-Type"], bytes)
                }
            }
        }.onFailure { fail(400, "درخواست چندبخشی خوانا نیست.") }
        out
    }

    /** A text field, from the multipart fields or the JSON object; absent or null gives null. */
    fun text(name: String): String? =
        if (multipart) parts.firstOrNull { it.name == name && it.filename == null }?.text
        else (json[name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    fun texts(name: String): List<String> = parts.filter { it.name == name && it.filename == null }.map { it.text }
    fun files(name: String): List<Part> = parts.filter { it.name == name && it.filename != null }

    /** Absolute URL of a stored host-relative path. */
    fun abs(path: String?): String? = path?.let { origin + it }

    /** The path captures (`*`) when [pattern] matches this path, else null. */
    fun match(pattern: String): List<String>? {
        val ps = pattern.split('/')
        if (ps.size != segs.size) return null
        return ps.indices.mapNotNull { i ->
            when (ps[i]) {
                "*" -> segs[i]
                segs[i] -> null
                else -> return null
            }
        }
    }

    /** Absolute URL of this listing at another page. */
    fun pageLink(page: Int): String = origin + "/api/v1/" + segs.joinToString("/") + "/?" +
        (query + ("page" to page.toString())).entries.joinToString("&") { enc(it.key) + "=" + enc(it.value) }
}
