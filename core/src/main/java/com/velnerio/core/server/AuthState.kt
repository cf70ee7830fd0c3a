package com.velnerio.core.server

import com.velnerio.core.server.model.User

/**
 * Loading holds until SessionManager.load has read the vault. load then replaces it with SignedIn
 * or SignedOut.
 */
sealed interface AuthState {
    data object Loading : AuthState
    /**
     * A null reason, as with no kept session or a refused sign-in, shows no line on the login
     * page.
     */
    data class SignedOut(val reason: SignOutReason? = null) : AuthState
    data class SignedIn(val user: User) : AuthState
}

/** Why the session ended; [message] is shown on the login page. */
enum class SignOutReason(val message: String?) {
    ENDED("로그인이 끝났어요. 다시 로그인해 주세요."),
    LOGGED_OUT("로그아웃했어요."),
    EXPIRED("로그인 시간이 지났어요. 다시 로그인해 주세요."),
}
