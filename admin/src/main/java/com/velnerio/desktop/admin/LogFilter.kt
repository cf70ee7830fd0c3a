/*
 * Holds the log search criteria and builds query parameters, leaving unset ones as null values.
 */
package com.velnerio.desktop.admin

import java.time.LocalDate

/** 로그 조회에 쓰는 필터. query()가 쿼리 파라미터 맵을 만든다. */
data class LogFilter(
    val area: LogArea = LogArea.ALL,
    val actorId: String? = null,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val target: String = "",
) {
    /**
     * Dates render as yyyy-MM-dd through LocalDate.toString, and a blank or whitespace-only target
     * becomes null.
     */
    fun query(): Map<String, String?> = mapOf(
        "action" to area.prefix,
        "actorId" to actorId,
        "from" to from?.toString(),
        "to" to to?.toString(),
        "target" to target.trim().ifEmpty { null },
    )
}
