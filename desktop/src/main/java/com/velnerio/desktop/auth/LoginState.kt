package com.velnerio.desktop.auth

/**
 * 로그인 화면의 인라인 상태.
 *
 * 패스워드는 [toString] 에서 **절대 빠진다** — 로그가 이 객체를
 * 찍어도 패스워드가 새지 않게 한다.
 */
data class LoginState(
    val loginId: String = "",
    val password: String = "",
    /** 이름 입력칸을 보여줄지 여부. */
    val askPcName: Boolean = false,
    /** 이 PC 이름. */
    val pcName: String = "가게 PC",
    /** 계속 로그인 여부(기본 OFF). */
    val keepSignedIn: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
) {
    /**
     * Only busy and whether an error exists are printed, so loginId, password, pcName and the
     * error text never reach logs.
     */
    override fun toString(): String = "LoginState(busy=$busy, error=${error != null})"
}
