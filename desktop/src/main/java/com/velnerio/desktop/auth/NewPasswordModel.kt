package com.velnerio.desktop.auth

import com.velnerio.core.server.ServerResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * "새 비밀번호 설정" 화면의 상태 모델.
 *
 * 저장된 비밀번호가 없거나 서버가 `password_required` 로 현재 비번을 요구하면
 * 현재 비번([NewPasswordState.current]) 칸을 열고, 그것을 붙여 변경을 요청한다.
 */
class NewPasswordModel(
    private val scope: CoroutineScope,
    private val desktop: DesktopAuth,
) {
    private val _state = MutableStateFlow(
        NewPasswordState(askCurrent = !desktop.auth.hasRememberedPassword),
    )
    /** 화면의 유일한 관찰 지점. */
    val state: StateFlow<NewPasswordState> = _state.asStateFlow()

    /**
     * Every field is capped at 64 characters, and any edit clears the shown error.
     */
    fun onCurrent(value: String) = _state.update { it.copy(current = value.take(64), error = null) }
    fun onNew(value: String) = _state.update { it.copy(newPassword = value.take(64), error = null) }
    fun onConfirm(value: String) = _state.update { it.copy(confirm = value.take(64), error = null) }

    /** 변경 요청을 scope 에서 시작한다. */
    fun submit() {
        scope.launch { submitNow() }
    }

    suspend fun submitNow() {
        val s = _state.value
        // A second submit while one is in flight is dropped; busy is read from the snapshot taken
        // above.
        if (s.busy) return
        // 로컬 검증 — 서버를 태우기 전에 즉답. 재확인 대조가 틀린 새 비번은 서버에
        // 나가지 않는다.
        val problem = if (s.askCurrent && s.current.isEmpty()) {
            "지금 비밀번호(임시 비밀번호)를 넣어 주세요."
        } else {
            problemOf(s.newPassword, s.confirm)
        }
        if (problem != null) {
            _state.update { it.copy(error = problem) }
            return
        }
        _state.update { it.copy(busy = true, error = null) }

        // The snapshot s is sent, so edits typed during the request are not part of it.
        val outcome = desktop.checked(
            desktop.auth.changePassword(
                currentPassword = if (s.askCurrent) s.current else null,
                newPassword = s.newPassword,
            ),
        )
        when (outcome) {
            is ServerResult.Ok -> {
                desktop.log.info("auth", "new password set")
                // 성공 — 민감값을 상태에서 즉시 내린다.
                _state.update {
                    // On success askCurrent and error are left as they were, and only the three
                    // secret fields are cleared.
                    it.copy(
                        current = "",
                        newPassword = "",
                        confirm = "",
                        busy = false,
                    )
                }
            }
            is ServerResult.Err -> {
                desktop.log.warn("auth", "new password failed: ${outcome.error.code} ${outcome.error.reason ?: ""}")
                _state.update {
                    it.copy(
                        // 서버가 방금 요구하기 시작했다면 현재 비번 칸을 연다.
                        askCurrent = s.askCurrent || outcome.error.reason == "password_required",
                        busy = false,
                        error = outcome.error.message,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * 클라 사전 검증 — 8자 이상 + 영문 + 숫자를 요구하고, 재확인과 같아야 한다.
         * @return 사람용 한 줄, 통과면 null
         */
        fun problemOf(password: String, confirm: String): String? {
            if (password.length < 8) return "새 비밀번호는 8자 이상으로 만들어 주세요."
            // isLetter also accepts non-Latin letters, so a Hangul letter plus a digit passes,
            // e.g. "가나다라마바사1".
            if (!password.any { it.isLetter() }) return "새 비밀번호에 영문과 숫자를 함께 넣어 주세요."
            if (!password.any { it.isDigit() }) return "새 비밀번호에 영문과 숫자를 함께 넣어 주세요."
            // The match check runs last, so a short or weak password reports that problem before a
            // mismatch.
            if (password != confirm) return "새 비밀번호가 서로 달라요. 한 번 더 똑같이 넣어 주세요."
            return null
        }
    }
}
