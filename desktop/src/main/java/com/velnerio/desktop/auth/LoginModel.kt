/*
 * Drives a login form through a StateFlow of LoginState, either as a normal sign-in or, when a
 * fixed login id is given, as a lock-screen unlock. Field handlers clamp input and clear errors.
 * submit launches submitNow on the given scope, which validates, marks the form busy, saves PC
 * settings and calls the server login. Success and failure both clear busy and the password.
 */
package com.velnerio.desktop.auth

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.model.User
import com.velnerio.desktop.platform.InstallStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginModel(
    private val scope: CoroutineScope,
    private val desktop: DesktopAuth,
    /** 잠금화면 모드로 쓸 때의 아이디. */
    private val fixedLoginId: String? = null,
) {
    private val _state = MutableStateFlow(
        LoginState(
            loginId = fixedLoginId.orEmpty(),
            askPcName = fixedLoginId == null && desktop.install.pcName == null,
            pcName = desktop.install.pcName ?: "가게 PC",
        ),
    )
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /** 잠금화면 모드. */
    private val unlocking get() = fixedLoginId != null

    /**
     * Whitespace is removed anywhere in the id, so "ab c" becomes "abc", then the id is cut to 40
     * characters.
     */
    fun onLoginId(value: String) = _state.update { it.copy(loginId = value.filterNot(Char::isWhitespace).take(40), error = null) }
    fun onPassword(value: String) = _state.update { it.copy(password = value.take(64), error = null) }
    fun onPcName(value: String) = _state.update { it.copy(pcName = value.take(InstallStore.NAME_MAX)) }
    fun onKeepSignedIn(value: Boolean) = _state.update { it.copy(keepSignedIn = value) }

    fun submit() {
        scope.launch { submitNow() }
    }

    suspend fun submitNow() {
        val s = _state.value
        // A submit that arrives while a login is in flight is ignored.
        if (s.busy) return
        val loginId = s.loginId.trim()
        if (loginId.isEmpty()) return fail("아이디를 넣어 주세요.")
        if (s.password.isEmpty()) return fail("비밀번호를 넣어 주세요.")

        _state.update { it.copy(busy = true, error = null) }
        if (s.askPcName) desktop.install.setPcName(s.pcName)
        // 잠금화면 경로에서는 기억 설정을 바꾸지 않는다.
        if (!unlocking) desktop.vault.remember = s.keepSignedIn
        desktop.clearNotice()

        when (val result = desktop.auth.login(loginId, s.password, unlocking = unlocking)) {
            is ServerResult.Ok -> withContext(NonCancellable) {
                signedIn(result.value)
            }
            is ServerResult.Err -> loginFailed(result.error)
        }
    }

    private fun signedIn(user: User) {
        desktop.log.info("auth", buildString {
            append(if (unlocking) "unlocked by login" else "login ok")
            if (user.mustChangePassword) append(" (new password needed)")
        })
        if (unlocking) desktop.unlocked()
        // 성공하면 비밀번호를 상태에서 비운다.
        _state.update { it.copy(busy = false, password = "", error = null) }
    }

    private suspend fun loginFailed(error: ServerError) {
        desktop.log.warn("auth", "login failed: ${error.code} ${error.reason.orEmpty()} http=${error.httpStatus}")
        val message = messageFor(error)
        // In lock mode a pc_not_allowed reason ends the session, and the error state is still set
        // afterwards.
        if (unlocking && error.reason == "pc_not_allowed") {
            desktop.endWith("PC 프로그램을 쓸 권한이 없어요. 관리자에게 말해 주세요.", "pc_not_allowed at unlock")
        }
        _state.update { it.copy(busy = false, password = "", error = message) }
    }

    /**
     * Used for local validation failures, so the typed password is kept.
     */
    private fun fail(message: String) = _state.update { it.copy(busy = false, error = message) }

    companion object {
        /**
         * Only pc_not_allowed gets a fixed text; any other reason shows the server's own message.
         */
        fun messageFor(error: ServerError): String = when (error.reason) {
            "pc_not_allowed" -> "PC 프로그램을 쓸 권한이 없어요. 관리자에게 말해 주세요."
            else -> error.message
        }
    }
}
