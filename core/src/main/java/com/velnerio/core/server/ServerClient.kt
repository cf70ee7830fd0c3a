package com.velnerio.core.server

import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * The signed-in client of the server API under `/api/v1`. Paths are relative (`/contracts`); a query
 * entry whose value is null is left out. Every answer is read as text and handed to the decoder.
 */
interface ServerClient {
    suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        decode: (String) -> T,
    ): ServerResult<T>

    /** Like [request], with a long timeout (AI reads). */
    suspend fun <T> requestLong(
        method: String,
        path: String,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        parse: (String) -> T,
    ): ServerResult<T>

    /** GET [path] and stream the answer's bytes into [sink]. */
    suspend fun download(path: String, query: Map<String, String?> = emptyMap(), sink: DownloadSink): ServerResult<Unit>
}

/** Where [ServerClient.download] writes the bytes as they come. */
fun interface DownloadSink {
    /**
     * bytes is a buffer that is used again for the next chunk, so copy what must be kept before
     * returning.
     */
    fun write(bytes: ByteArray, offset: Int, length: Int)
}

/**
 * Keeps the whole answer in memory. getBytes gives a copy of what has come so far.
 */
class ByteArrayDownloadSink : DownloadSink {
    private val out = ByteArrayOutputStream()
    override fun write(bytes: ByteArray, offset: Int, length: Int) = out.write(bytes, offset, length)
    fun getBytes(): ByteArray = out.toByteArray()
}

/** Unknown keys are skipped; a null field is left out, so a null patch field means "no change". */
val serverClientJson: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }

/**
 * T is reified at the call site. A body that doesn't match throws, and KtorServerApi.call turns
 * that into an UNKNOWN error.
 */
inline fun <reified T> decodeServerBody(body: String): T = serverClientJson.decodeFromString<T>(body)

/**
 * A body as JSON text, worked out at run time: a String as it is, a JsonElement as its text, a Map
 * as an object of plain values, anything else by its serializer.
 */
@PublishedApi
internal fun encodeServerBody(body: Any?): String? = when (body) {
    // A String is sent unchanged, so it must already be JSON text. A class without a serializer
    // throws here, before any request.
    null -> null
    is String -> body
    is JsonElement -> body.toString()
    is Map<*, *> -> JsonObject(body.entries.associate { (k, v) -> k.toString() to jsonValueOf(v) }).toString()
    else -> serverClientJson.encodeToString(serverClientJson.serializersModule.serializer(body.javaClass), body)
}

/**
 * Only flat values keep their type: mapOf("n" to 2, "tags" to listOf("a")) becomes
 * {"n":2,"tags":"[a]"}. A null value is written as JSON null, because explicitNulls does not reach
 * here.
 */
private fun jsonValueOf(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}

suspend inline fun <reified T> ServerClient.get(path: String, query: Map<String, String?> = emptyMap()): ServerResult<T> =
    request("GET", path, query) { decodeServerBody<T>(it) }

suspend inline fun <reified T> ServerClient.post(path: String, body: Any?): ServerResult<T> =
    request("POST", path, body = encodeServerBody(body)) { decodeServerBody<T>(it) }

suspend inline fun <reified T> ServerClient.put(path: String, body: Any?): ServerResult<T> =
    request("PUT", path, body = encodeServerBody(body)) { decodeServerBody<T>(it) }

/**
 * The answer's body is never read as a value.
 */
suspend fun ServerClient.delete(path: String): ServerResult<Unit> = request("DELETE", path) { }
