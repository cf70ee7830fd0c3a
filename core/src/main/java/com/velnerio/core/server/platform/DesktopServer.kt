/*
 * Gives the PC program its HTTP access to the server. desktopServerApi builds a KtorServerApi, and
 * desktopServerClient wraps that in a SessionServerClient that takes its token from the
 * SessionManager. Every request goes through exchange, which builds the URL, query, bearer header,
 * JSON body and timeouts. A 2xx answer is handed to the caller's success step: call decodes the
 * text, and download streams the bytes into a sink. Any other status goes to errorOf, which builds
 * a ServerError from the status and the body's reason and message. Any thrown exception except
 * cancellation becomes a NETWORK error with no HTTP status.
 */
package com.velnerio.core.server.platform

import com.velnerio.core.server.DownloadSink
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.SessionServerClient
import com.velnerio.core.server.serverClientJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The server API of this PC program at [serverUrl], sending [clientHeader] (`desktop/<version>`). */
fun desktopServerApi(serverUrl: String, clientHeader: String): ServerApi = KtorServerApi(serverUrl, clientHeader)

/** The feature screens' client: [desktopServerApi] with [session]'s token. */
fun desktopServerClient(serverUrl: String, session: SessionManager, clientHeader: String): ServerClient =
    SessionServerClient(desktopServerApi(serverUrl, clientHeader), session)

/** [ServerApi] over ktor's Java engine. I/O failures and timeouts become NETWORK errors. */
class KtorServerApi(serverUrl: String, clientHeader: String) : ServerApi {
    private val base = serverUrl.trim().trimEnd('/') + "/api/v1"

    // This one client serves every call made through this instance, so the plugins and default
    // timeouts below apply to all requests.
    private val http = HttpClient(Java) {
        // Statuses are read here, not thrown.
        expectSuccess = false
        // Every request carries the client header, including sign-in requests that have no token.
        install(DefaultRequest) { header("x-flex-client", clientHeader) }
        // These defaults are 15 s to connect, 30 s between socket reads and 60 s in all. Requests
        // marked long raise only the last two.
        install(HttpTimeout) {
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
            requestTimeoutMillis = 60_000
        }
    }

    // On a 2xx answer the whole body is read as UTF-8 text and passed to decode. If decode throws,
    // the result is UNKNOWN with the readable-failure message and the 2xx status, so callers can
    // tell a bad body from a network failure.
    override suspend fun <T> call(
        method: String,
        path: String,
        token: String?,
        query: Map<String, String?>,
        body: String?,
        long: Boolean,
        decode: (String) -> T,
    ): ServerResult<T> = exchange(method, path, token, query, body, long) { response ->
        val text = response.bodyAsText(Charsets.UTF_8)
        try {
            ServerResult.Ok(decode(text))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of turning into
            // an error result.
            throw e
        } catch (e: Exception) {
            ServerResult.Err(ServerError(ServerErrorCode.UNKNOWN, ServerError.UNREADABLE_MESSAGE, httpStatus = response.status.value))
        }
    }

    // A download always uses the long timeout. The body is copied to the sink in 64 KiB pieces, so
    // it is never held whole in memory. If the transfer fails partway, exchange returns NETWORK,
    // and the bytes written before that stay in the sink.
    override suspend fun download(path: String, query: Map<String, String?>, token: String?, sink: DownloadSink): ServerResult<Unit> =
        exchange("GET", path, token, query, null, long = true) { response ->
            val input = response.bodyAsChannel()
            val buffer = ByteArray(64 * 1024)
            while (true) {
                // -1 marks the end of the body. A read of 0 writes nothing and the loop continues.
                val n = input.readAvailable(buffer, 0, buffer.size)
                if (n == -1) break
                if (n > 0) sink.write(buffer, 0, n)
            }
            ServerResult.Ok(Unit)
        }

    /** Sends one request; a 2xx answer goes to [onSuccess], any other to [errorOf]. */
    private suspend fun <T> exchange(
        method: String,
        path: String,
        token: String?,
        query: Map<String, String?>,
        body: String?,
        long: Boolean,
        onSuccess: suspend (HttpResponse) -> ServerResult<T>,
    ): ServerResult<T> = try {
        // The response is only used inside execute, which is what lets download stream the body
        // before the response is released.
        http.prepareRequest(base + path) {
            this.method = HttpMethod.parse(method)
            // Query entries with a null value are dropped, so mapOf("a" to "1", "b" to null) sends
            // only ?a=1.
            query.forEach { (k, v) -> if (v != null) parameter(k, v) }
            // A null token sends no Authorization header at all.
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // This per-request timeout overrides the defaults set above.
            if (long) longTimeout()
        }.execute { response ->
            if (response.status.isSuccess()) onSuccess(response) else ServerResult.Err(errorOf(response))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Connect failures, timeouts, dropped connections and exceptions thrown by onSuccess all
        // end here, with no HTTP status.
        ServerResult.Err(ServerError.network())
    }

    // The connect timeout stays at the 15 s default even for long requests.
    private fun HttpRequestBuilder.longTimeout() = timeout {
        socketTimeoutMillis = LONG_TIMEOUT_MS
        requestTimeoutMillis = LONG_TIMEOUT_MS
    }

    /** Reads {"reason", "message"} from an error answer. */
    private suspend fun errorOf(response: HttpResponse): ServerError {
        // The body may be empty, not JSON, or not an object. In those cases obj is null, both
        // fields are null, and ServerError.ofStatus works from the status alone.
        val obj = runCatching { serverClientJson.parseToJsonElement(response.bodyAsText(Charsets.UTF_8)) as? JsonObject }.getOrNull()
        // Only string values are taken. Numbers, nested values and JSON null all give null.
        fun text(key: String) = (obj?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
        return ServerError.ofStatus(response.status.value, text("reason"), text("message"))
    }

    // 180 000 ms is three minutes, which applies to both socket reads and the whole request.
    companion object {
        /** AI reads and downloads may take minutes. */
        const val LONG_TIMEOUT_MS = 180_000L
    }
}
