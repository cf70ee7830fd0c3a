package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 다른 사람의 회원 정보를 본 기록 한 줄. */
@Serializable
data class AccessEntry(
    val id: Long = 0,
    val createdAt: Long = 0,
    val actorName: String? = null,
    val action: String = "",
    val memberName: String? = null,
    val count: Int? = null,
)
