// STAND-IN: the shop's real server can't be had here, so this small server replaces it for running and
// testing the desktop client. Own code, written from the client's calls: JSON under /api/v1, bearer
// tokens, the error body {"reason", "message"}, and an in-memory store (Store.kt). Each part of the
// client has its routes in its own file (AuthRoutes, AdminRoutes, InventoryRoutes, SalesRoutes,
// LessonRoutes, UpdateRoutes). Not part of the desktop program.
package com.velnerio.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors

/** Settings come from system properties (-Dflex.stub.x) or the environment (FLEX_STUB_X). */
data class ServerSettings(
    val port: Int = 8787,
    val adminLoginId: String? = null,
    val adminPassword: String? = null,
    val dataDir: File = File(System.getProperty("java.io.tmpdir"), "velnerio-stub"),
    val releasesDir: File? = null
) {
    val backupDir: File get() = File(dataDir, "backups")
    val mediaDir: File get() = File(dataDir, "media")

    companion object {
        fun setting(name: String): String? =
            System.getProperty("flex.stub.$name")
                ?: System.getenv("FLEX_STUB_" + name.uppercase().replace('.', '_'))

        fun fromEnvironment(): ServerSettings = ServerSettings(
            port = setting("port")?.toIntOrNull() ?: 8787,
            adminLoginId = setting("admin.id"),
            adminPassword = setting("admin.password"),
            dataDir = setting("data")?.let(::File) ?: File(System.getProperty("java.io.tmpdir"), "velnerio-stub"),
            releasesDir = setting("releases")?.let(::File)
        )
    }
}

val stubJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

/** An error answer: HTTP status with {"reason", "message"}; the message is shown to people as it is. */
class HttpFail(val status: Int, val reason: String, override val message: String) : Exception(message)

class Reply(val status: Int, val bytes: ByteArray, val contentType: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(value: JsonElement, status: Int = 200) = Reply(status, value.toString().toByteArray())
        fun ok() = json(JsonObject(emptyMap()))
        fun error(fail: HttpFail) = json(buildJsonObject { put("reason", fail.reason); put("message", fail.message) }, fail.status)
    }
}

class Call(
    val server: StandInServer,
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray
) {
    val text: String get() = bytes.toString(Charsets.UTF_8)
    val store: Store get() = server.store
    fun json(): JsonObject = if (bytes.isEmpty()) JsonObject(emptyMap()) else
        runCatching { stubJson.parseToJsonElement(text).jsonObject }.getOrElse { throw HttpFail(400, "bad_request", "요청 내용을 읽지 못했어요.") }
    fun header(name: String): String? = headers[name.lowercase()]
    fun param(name: String): String = params.getValue(name)

    /** The session behind the bearer token, or 401. */
    val session: Session by lazy {
        val token = header("authorization")?.removePrefix("Bearer ")?.trim()
        store.sessionOf(token) ?: throw HttpFail(401, "unauthorized", "다시 로그인해 주세요.")
    }
    val account: Account get() = store.account(session.accountId) ?: throw HttpFail(401, "unauthorized", "다시 로그인해 주세요.")

    /** The signed-in account, checked for [permission] (and for pc.use when the caller is the desktop client). */
    fun require(permission: String? = null): Account {
        val a = account
        if (a.status != "active") throw HttpFail(403, "suspended", "정지된 계정이에요.")
        if (isDesktop && !a.has("pc.use")) throw HttpFail(403, "pc_not_allowed", "PC 프로그램을 쓸 권한이 없어요.")
        if (permission != null && !a.has(permission)) throw HttpFail(403, "forbidden", "권한이 없어요.")
        return a
    }

    val isDesktop: Boolean get() = header("x-flex-client")?.startsWith("desktop") == true
}

/** A record's text field ("" when absent), number field (0 when absent), and a copy with fields replaced. */
internal fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
internal fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L
internal fun JsonObject.with(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(this + pairs)
/** A copy without [key]. */
internal operator fun JsonObject.minus(key: String): JsonObject = JsonObject(filterKeys { it != key })

/** The shop's time zone, and the Seoul day of an epoch-ms time. */
internal val Seoul: ZoneId = ZoneId.of("Asia/Seoul")
internal fun dayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(Seoul).toLocalDate()

/**
 * The stand-in's AI scan (the shop's vision AI is not rebuilt): needs ai.scan and a stored AI key (else
 * ai_key_missing). The same scan id ([scanIdOf] the body) answers from table [cacheTable]; a new one is made by
 * [read] from the body and logged as one [feature] request. Answers {result, cached}.
 */
internal fun Call.cachedAiScan(cacheTable: String, feature: String, scanIdOf: (JsonObject) -> String, read: (JsonObject) -> JsonObject): Reply {
    val actor = require("ai.scan")
    if (store.aiKey == null) throw HttpFail(400, "ai_key_missing", "가게의 AI 키가 아직 설정되지 않았어요.")
    val body = json()
    val scanId = scanIdOf(body)
    val cache = store.table(cacheTable)
    val cached = cache[scanId]
    val result = cached ?: read(body)
    cache[scanId] = result
    // A new read is one AI request in the usage the admin part shows (the stand-in's costs nothing).
    if (cached == null) store.logAiUsage(actor, feature)
    return Reply.json(buildJsonObject { put("result", result); put("cached", cached != null) })
}

typealias Handler = (Call) -> Reply

class Router(val store: Store) {
    private class Route(val method: String, val parts: List<String>, val handler: Handler)
    private val routes = mutableListOf<Route>()

    /** [pattern] is a path under /api/v1 with {name} segments, e.g. "/contracts/{id}". */
    fun route(method: String, pattern: String, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }
    fun get(pattern: String, handler: Handler) = route("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = route("POST", pattern, handler)
    fun put(pattern: String, handler: Handler) = route("PUT", pattern, handler)
    fun patch(pattern: String, handler: Handler) = route("PATCH", pattern, handler)
    fun delete(pattern: String, handler: Handler) = route("DELETE", pattern, handler)

    fun find(method: String, path: String): Pair<Handler, Map<String, String>>? {
        val parts = path.trim('/').split('/')
        for (r in routes) {
            if (r.method != method || r.parts.size != parts.size) continue
            val params = mutableMapOf<String, String>()
            val match = r.parts.indices.all { i ->
                val p = r.parts[i]
                if (p.startsWith("{") && p.endsWith("}")) { params[p.trim('{', '}')] = parts[i]; true } else p == parts[i]
            }
            if (match) return r.handler to params
        }
        return null
    }
}

class StandInServer(val settings: ServerSettings = ServerSettings()) {
    val store = Store(settings)
    private val router = Router(store)
    private var http: HttpServer? = null

    init {
        router.authRoutes()
        router.adminRoutes()
        router.inventoryRoutes()
        router.salesRoutes()
        router.lessonRoutes()
        router.updateRoutes(settings)
        router.mediaRoutes()
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. Returns the port. */
    fun start(port: Int = settings.port): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val full = ex.requestURI.rawPath
            if (!full.startsWith("/api/v1/")) throw HttpFail(404, "not_found", "찾을 수 없어요.")
            val path = full.removePrefix("/api/v1")
            val (handler, params) = router.find(ex.requestMethod, path) ?: throw HttpFail(404, "not_found", "찾을 수 없어요.")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('=')
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            val call = Call(this, ex.requestMethod, path, params.mapValues { URLDecoder.decode(it.value, Charsets.UTF_8) }, query, headers, ex.requestBody.readBytes())
            synchronized(store) { handler(call) }
        } catch (f: HttpFail) {
            Reply.error(f)
        } catch (e: Exception) {
            store.logError(ex.requestURI.path, e)
            Reply.error(HttpFail(500, "server", "서버에서 문제가 생겼어요."))
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        }
    }
}

fun main() {
    val settings = ServerSettings.fromEnvironment()
    val server = StandInServer(settings)
    val port = server.start()
    println("stand-in server on http://127.0.0.1:$port/api/v1 (data in ${settings.dataDir})")
}
