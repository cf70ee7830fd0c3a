package com.velnerio.desktop.auth

import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.SignOutReason
import com.velnerio.desktop.platform.DesktopLog
import com.velnerio.desktop.platform.InstallStore
import com.velnerio.desktop.platform.RememberableVault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The PC app's auth surface.
 *
 * Reuses the shared [AuthRepository]/[SessionManager] and adds the PC-side pieces: an entry-page
 * notice, a screen lock for a signed-in session, and ending the session when the server answers
 * pc_not_allowed.
 */
class DesktopAuth(
    val auth: AuthRepository,
    val session: SessionManager,
    val vault: RememberableVault,
    val install: InstallStore,
    val log: DesktopLog,
    val scope: CoroutineScope,
) {

    /** The routing state, straight from the shared [SessionManager]. */
    val state: StateFlow<AuthState>
        get() = session.state

    private val _notice = MutableStateFlow<String?>(null)

    /** A one-shot info line for the entry page (e.g. why the session was ended). */
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _locked = MutableStateFlow(false)

    /** Whether the signed-in session is currently locked. */
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    companion object {
        const val PC_NOT_ALLOWED_MESSAGE =
            "PC 프로그램을 쓸 권한이 없어요. 관리자에게 말씀해 주세요."

        /** Sign-up is not offered on the PC; the member is sent to the phone app instead. */
        const val PHONE_ONLY_MESSAGE =
            "회원가입은 휴대폰 앱에서 해 주세요. 아이디나 비밀번호가 생각나지 않으면 가게 관리자에게 말씀해 주세요."
    }

    /** Start: load the persisted install data first, then the session. */
    suspend fun start() {
        // Install data is loaded before the session, so the session can rely on it.
        install.load()
        session.load()
        log.info("auth", if (session.state.value is AuthState.SignedIn) "start signed_in (kept on this PC)" else "start signed_out")
    }

    /** Lock the screen; only applies to a signed-in session that is not locked yet. */
    fun lock(why: String) {
        // A signed-out or already locked state is left alone, so repeated lock calls log only
        // once.
        if (session.state.value is AuthState.SignedIn && !_locked.value) {
            _locked.value = true
            log.info("auth", "locked ($why)")
        }
    }

    /**
     * This clears the lock without checking the session state, and it logs even when nothing was
     * locked.
     */
    fun unlocked() {
        _locked.value = false
        log.info("auth", "unlocked")
    }

    fun clearNotice() { _notice.value = null }

    /** Sign out: clear the lock and notice, then log out through the shared repository. */
    suspend fun logout() {
        // The notice is cleared first and the lock once the session has ended, so the next sign-in
        // starts unlocked with no stale notice, and a locked shell is not shown again on the way out.
        _notice.value = null
        auth.logout()
        _locked.value = false
        log.info("auth", "logout")
    }

    /** Handle a server error from a call: pc_not_allowed ends the session and returns true;
     *  anything else is left to the caller (false). */
    suspend fun handle(error: ServerError): Boolean {
        // Only this reason is handled here; every other error is left to the caller, and false
        // tells it so.
        if (error.reason != "pc_not_allowed") return false
        // The text is the same as PC_NOT_ALLOWED_MESSAGE, written out again rather than
        // referenced, so a change to one must be made to the other.
        endWith(
            "PC 프로그램을 쓸 권한이 없어요. 관리자에게 말씀해 주세요.",
            "pc_not_allowed",
        )
        return true
    }

    /** Pass [result] through and apply [handle] on the error side. */
    suspend fun <T> checked(result: ServerResult<T>): ServerResult<T> {
        // The result is returned unchanged even after pc_not_allowed has ended the session, so
        // callers still see the error.
        if (result is ServerResult.Err) handle(result.error)
        return result
    }

    /** End the session, leaving [message] as the entry-page notice. */
    suspend fun endWith(message: String, why: String) {
        // The notice is set before the session ends, so the entry page already has the reason when
        // the state turns signed-out.
        _notice.value = message
        session.end(SignOutReason.ENDED)
        _locked.value = false
        log.warn("auth", "session ended: $why")
    }

}
