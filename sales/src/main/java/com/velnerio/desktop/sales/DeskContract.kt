package com.velnerio.desktop.sales

import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.Serializable

/** 서버의 계약 한 건(`/contracts`). 날짜는 ISO 글자, 시각은 epoch ms. */
@Serializable
data class DeskContract(
    val id: String,
    val name: String = "",
    val phone: String = "",
    val joinRoutes: List<String> = emptyList(),
    val joinRouteOther: String? = null,
    val paymentMethods: List<String> = emptyList(),
    val paymentAmounts: Map<String, Long> = emptyMap(),
    val notes: String = "",
    val amount: Long? = null,
    val contractDate: String? = null,
    val photoId: String? = null,
    val aiRead: Boolean? = null,
    val edited: Boolean = false,
    val needsCheck: List<String> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val createdByName: String? = null,
) {
    /** 기간 필터·정렬·표시에 쓰는 날짜: 계약일, 없거나 읽을 수 없으면 작성한 날(한국시간), 그것도 없으면 null. */
    val effectiveDate: LocalDate?
        get() = contractDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: createdAt.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).atZone(KST).toLocalDate() }
}
