package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** The shop's AI key as the server shows it: whether one is set, and a masked hint of it. */
@Serializable
data class AiKeyInfo(val configured: Boolean = false, val masked: String? = null)

/** The result of trying the key. */
@Serializable
data class AiKeyTest(val ok: Boolean = false)

/**
 * test is null when the save answer carries no test result.
 */
@Serializable
data class AiKeySaveResult(val key: AiKeyInfo = AiKeyInfo(), val test: AiKeyTest? = null)

/** Spending limits in won; null is no limit. */
@Serializable
data class AiLimit(val dailyKrw: Long? = null, val monthlyKrw: Long? = null)

/**
 * A missing map reads as empty.
 */
@Serializable
data class AiLimits(val roles: Map<String, AiLimit> = emptyMap(), val users: Map<String, AiLimit> = emptyMap())

/** One line about the key for the AI settings. */
object AiKeyTestText {
    /**
     * null is the answer without a test result.
     */
    fun afterSave(result: AiKeySaveResult): String = when (result.test?.ok) {
        null -> "키를 저장했어요."
        true -> "키를 저장했어요. 연결도 확인했어요."
        false -> "키를 저장했지만 연결되지 않아요. 키를 다시 확인해 주세요."
    }

    fun result(test: AiKeyTest): String =
        if (test.ok) "연결을 확인했어요. AI 기능을 쓸 수 있어요." else "연결되지 않아요. 키를 다시 확인해 주세요."
}
