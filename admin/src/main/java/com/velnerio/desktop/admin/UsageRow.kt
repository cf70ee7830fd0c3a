package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 사용량 한 행 (krw 금액, 요청 수). */
@Serializable
data class UsageRow(
    val userId: String? = null,
    val name: String? = null,
    val feature: String? = null,
    val date: String? = null,
    val krw: Double = 0.0,
    val requests: Long = 0,
)
