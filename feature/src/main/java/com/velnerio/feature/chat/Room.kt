package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/** 회원과 프로의 대화방. [lastMessageAt]은 마지막 메시지 시각(epoch ms), 메시지가 없으면 null. */
@Serializable
data class Room(
    val id: String,
    val memberName: String = "",
    val proName: String = "",
    val lastText: String = "",
    val lastMessageAt: Long? = null,
)
