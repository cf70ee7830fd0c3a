package com.velnerio.core.server

import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.User
import kotlinx.serialization.Serializable

/** Sign-in, unlock, sign-out, the password and my devices. */
class AuthRepository(
    private val api: ServerApi,
    private val session: SessionManager,
    private val deviceInfoProvider: () -> DeviceInfo,
) {
    /** The password of the last sign-in in this run, for a password change without asking again. */
    @Volatile
    private var password: String? = null

    val hasRememberedPassword: Boolean get() = password != null

    /** Signs in with this PC's device info. [unlocking] checks the password of the signed-in account only. */
    suspend fun login(loginId: String, password: String, unlocking: Boolean = false): ServerResult<User> {
        val signedIn = (session.state.value as? AuthState.SignedIn)?.user
        val body = serverClientJson.encodeToString(LoginBody.serializer(), LoginBody(loginId, password, deviceInfoProvider(), unlocking.takeIf { it }))
        val r = api.call("POST", "/auth/login", null, body = body) { decodeServerBody<SignedInAnswer>(it) }
        if (r is ServerResult.Err) return r
        val answer = (r as ServerResult.Ok).value
        if (unlocking && answer.user.id != signedIn?.id) {
            return ServerResult.Err(ServerError(ServerErrorCode.FORBIDDEN, "지금 로그인한 계정의 비밀번호를 넣어 주세요."))
        }
        session.signIn(answer)
        this.password = password
        return ServerResult.Ok(answer.user)
    }

    /** Tells the server (if it answers), then ends the session here. */
    suspend fun logout() {
        val token = session.accessToken
        if (token != null) api.call("POST", "/auth/logout", token, body = "{}") { }
        password = null
        session.end(SignOutReason.LOGGED_OUT)
    }

    /** [currentPassword] null sends the remembered one (if any). The user then no longer must change it. */
    suspend fun changePassword(currentPassword: String?, newPassword: String): ServerResult<User> {
        val body = serverClientJson.encodeToString(PasswordBody.serializer(), PasswordBody(currentPassword ?: password, newPassword))
        val r = session.authorized { token -> api.call("POST", "/me/password", token, body = body) { decodeServerBody<UserAnswer>(it).user } }
        if (r is ServerResult.Ok) {
            password = newPassword
            session.updateUser(r.value.copy(mustChangePassword = false))
        }
        return r
    }

    suspend fun myDevices(): ServerResult<List<LoginDevice>> =
        session.authorized { token -> api.call("GET", "/me/devices", token) { decodeServerBody<DevicesAnswer>(it).devices } }

    suspend fun forgetMyDevice(id: String): ServerResult<Unit> =
        session.authorized { token -> api.call("DELETE", "/me/devices/$id", token) { } }

    @Serializable
    private data class LoginBody(val loginId: String, val password: String, val device: DeviceInfo, val unlock: Boolean? = null)

    @Serializable
    private data class PasswordBody(val currentPassword: String?, val newPassword: String)

    @Serializable
    private data class DevicesAnswer(val devices: List<LoginDevice> = emptyList())
}
