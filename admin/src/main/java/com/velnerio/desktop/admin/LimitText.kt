package com.velnerio.desktop.admin

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.server.model.AiLimit
import com.velnerio.core.server.model.AiLimits

/** 한도를 화면 문구로. 0보다 큰 한도만 표시하고, 하나도 없으면 "없음". */
object LimitText {
    fun of(limit: AiLimit?): String {
        // A null limit means no user-specific limit, so the role's limit applies; this differs
        // from a limit with nothing set, which reads "없음".
        if (limit == null) return "역할 한도"
        val parts = listOfNotNull(
            limit.dailyKrw?.takeIf { it > 0 }?.let { "하루 ${KoreanFormat.won(it)}" },
            limit.monthlyKrw?.takeIf { it > 0 }?.let { "한 달 ${KoreanFormat.won(it)}" },
        )
        // Zero or negative amounts are dropped, so a limit of zero daily and zero monthly also
        // shows "없음".
        return parts.joinToString(" · ").ifEmpty { "없음" }
    }

    /** 지정한 역할의 한도. 없으면 null. */
    fun roleOf(limits: AiLimits, role: String): AiLimit? = limits.roles[role]
}
