package com.velnerio.core.server

/**
 * The plain HTTP calls under `/api/v1`, each with the bearer [token] given (null: none). Sign-in
 * ([AuthRepository]) and the session ([SessionManager]) use it directly; [SessionServerClient] adds
 * the session's token and its renewal for the feature screens.
 */
interface ServerApi {
    /**
     * long selects the longer timeout. A 2xx body goes to decode; any other status comes back as
     * an Err.
     */
    suspend fun <T> call(
        method: String,
        path: String,
        token: String?,
        query: Map<String, String?> = emptyMap(),
        body: String? = null,
        long: Boolean = false,
        decode: (String) -> T,
    ): ServerResult<T>

    /**
     * Always a GET. There is no decoder; the bytes go straight to sink.
     */
    suspend fun download(path: String, query: Map<String, String?>, token: String?, sink: DownloadSink): ServerResult<Unit>
}

/** [ServerClient] over [api], signed in through [session]. */
class SessionServerClient(private val api: ServerApi, private val session: SessionManager) : ServerClient {
    /**
     * Each call goes through authorized, so a 401 renews the token once and the call runs again
     * with the new token.
     */
    override suspend fun <T> request(method: String, path: String, query: Map<String, String?>, body: String?, decode: (String) -> T): ServerResult<T> =
        session.authorized { token -> api.call(method, path, token, query, body, long = false, decode = decode) }

    override suspend fun <T> requestLong(method: String, path: String, query: Map<String, String?>, body: String?, parse: (String) -> T): ServerResult<T> =
        session.authorized { token -> api.call(method, path, token, query, body, long = true, decode = parse) }

    override suspend fun download(path: String, query: Map<String, String?>, sink: DownloadSink): ServerResult<Unit> =
        session.authorized { token -> api.download(path, query, token, sink) }
}
