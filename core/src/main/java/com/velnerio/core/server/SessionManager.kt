package com.velnerio.core.server

import com.velnerio.core.server.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/** The server's answer to a sign-in or a renewal. */
@Serializable
data class SignedInAnswer(val accessToken: String, val refreshToken: String, val user: User)

/**
 * The body of GET /me.
 */
@Serializable
internal data class UserAnswer(val user: User)

/**
 * The sign-in of this program: the tokens and the user, kept in [vault] as one string, and [state]
 * for the screens. [authorized] runs a call with the access token and renews the token once on 401.
 */
class SessionManager(private val api: ServerApi, private val vault: TokenVault) {
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Every call reads this without the lock; only save and end write it.
     */
    @Volatile
    private var current: SignedInAnswer? = null
    /**
     * Only one renewal runs at a time, so calls that get 401 together send a single refresh.
     */
    private val renewing = Mutex()

    /** The access token of the session, or null when signed out. */
    val accessToken: String? get() = current?.accessToken

    /** Restores a remembered session from the vault, then reads the user again from the server. */
    suspend fun load() {
        // A missing, unreadable or undecodable session all count as signed out, with no reason
        // line.
        val kept = runCatching { vault.read()?.let { serverClientJson.decodeFromString(SignedInAnswer.serializer(), it) } }.getOrNull()
        if (kept == null) {
            _state.value = AuthState.SignedOut(null)
            return
        }
        current = kept
        // Shown before /me answers, so the screens open offline with the kept user.
        _state.value = AuthState.SignedIn(kept.user)
        // Without an answer (no network) the kept user stays; a refused renewal has ended the session.
        val me = authorized { token -> api.call("GET", "/me", token) { decodeServerBody<UserAnswer>(it).user } }
        // Also stores the fresher user in the vault.
        if (me is ServerResult.Ok) updateUser(me.value)
    }

    /** Keeps a new sign-in and shows its user. */
    suspend fun signIn(answer: SignedInAnswer) {
        // The token is kept before the state changes, so anything reacting to SignedIn already
        // finds accessToken.
        save(answer)
        _state.value = AuthState.SignedIn(answer.user)
    }

    /** Replaces the signed-in user (e.g. after a password change). */
    suspend fun updateUser(user: User) {
        // Does nothing when signed out.
        val now = current ?: return
        save(now.copy(user = user))
        _state.value = AuthState.SignedIn(user)
    }

    suspend fun end(reason: SignOutReason) {
        current = null
        // A vault that fails to clear still ends the session.
        runCatching { vault.clear() }
        _state.value = AuthState.SignedOut(reason)
    }

    /**
     * Runs [call] with the access token. A 401 renews the token once and runs it again; a refused
     * renewal ends the session (EXPIRED) and the error says so ([ServerError.endsSession]).
     */
    suspend fun <T> authorized(call: suspend (token: String?) -> ServerResult<T>): ServerResult<T> {
        val used = current?.accessToken
        val first = call(used)
        // Only a call that sent a token and got 401 renews. Other errors, and a 401 without a
        // token, are returned as they are.
        if (used == null || first !is ServerResult.Err || first.error.httpStatus != 401) return first
        // The retry takes whatever token is current, which may be one another call renewed. A
        // second 401 is returned, not renewed again.
        return when (val renewed = renew(used)) {
            is ServerResult.Ok -> call(current?.accessToken)
            is ServerResult.Err -> renewed
        }
    }

    private suspend fun renew(used: String): ServerResult<Unit> = renewing.withLock {
        // The session ended while this call waited, so it fails as a 401 that ends the session.
        val now = current ?: return ServerResult.Err(ServerError.ofStatus(401, null, null).copy(endsSession = true))
        // Another call renewed it while this one waited.
        if (now.accessToken != used) return ServerResult.Ok(Unit)
        // The refresh is sent without an access token, and its 401 takes the Err branch, not
        // authorized.
        val body = serverClientJson.encodeToString(RefreshBody.serializer(), RefreshBody(now.refreshToken))
        when (val r = api.call("POST", "/auth/refresh", null, body = body) { decodeServerBody<SignedInAnswer>(it) }) {
            is ServerResult.Ok -> {
                save(r.value)
                // A renewal never turns a signed-out or loading state into signed in.
                if (_state.value is AuthState.SignedIn) _state.value = AuthState.SignedIn(r.value.user)
                ServerResult.Ok(Unit)
            }
            is ServerResult.Err -> {
                // No answer is not a refusal: the session stays for the next try.
                if (r.error.code == ServerErrorCode.NETWORK) return r
                // Any other error, whether an answered status or an unreadable body, ends the
                // session.
                end(SignOutReason.EXPIRED)
                ServerResult.Err(r.error.copy(endsSession = true))
            }
        }
    }

    private suspend fun save(answer: SignedInAnswer) {
        current = answer
        // The vault holds the whole answer as JSON, tokens and user together.
        vault.write(serverClientJson.encodeToString(SignedInAnswer.serializer(), answer))
    }

    /**
     * The body of POST /auth/refresh.
     */
    @Serializable
    private data class RefreshBody(val refreshToken: String)
}
