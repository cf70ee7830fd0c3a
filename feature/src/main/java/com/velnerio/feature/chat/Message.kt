package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/** 대화방의 메시지 한 개. [seq]는 방 안에서 늘어나는 순번. */
@Serializable
data class Message(
    val id: String,
    val seq: Long,
    val senderName: String = "",
    val text: String = "",
    val createdAt: Long = 0,
)

/** 메시지 한 쪽: [beforeSeq]보다 앞선 최신 [ChatApi.PAGE_SIZE]개. */
@Serializable
data class MessagePage(val items: List<Message> = emptyList())
