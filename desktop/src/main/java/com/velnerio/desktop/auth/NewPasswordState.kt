package com.velnerio.desktop.auth

/**
 * 비밀번호 변경 화면의 상태.
 * 비밀번호('현재·새·확인')는 메모리에만 두고 문자열 표현에는 넣지 않는다.
 */
data class NewPasswordState(
    /** true 면 '현재 비밀번호' 입력란을 보여 본인 확인. */
    val askCurrent: Boolean,
    val current: String = "",
    val newPassword: String = "",
    val confirm: String = "",
    val busy: Boolean = false,
    val error: String? = null,
) {
    // 비밀번호를 로그로 내보내지 않도록 문자열 표현에서 제외한다.
    override fun toString(): String =
        "NewPasswordState(askCurrent=$askCurrent, busy=$busy, error=${error != null})"
}
