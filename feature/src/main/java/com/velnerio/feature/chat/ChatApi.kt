package com.velnerio.feature.chat

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import kotlinx.serialization.Serializable

/** 대화 서버 호출. 가게(chat.read.all)가 방을 읽으면 서버가 열람 기록을 남긴다. */
class ChatApi(private val client: ServerClient) {

    /**
     * A missing items field decodes as an empty list.
     */
    @Serializable
    private data class RoomList(val items: List<Room> = emptyList())

    /** 모든 대화방. */
    suspend fun adminRooms(): ServerResult<List<Room>> =
        when (val r = client.get<RoomList>("/chat/admin/rooms")) {
            is ServerResult.Ok -> ServerResult.Ok(r.value.items)
            is ServerResult.Err -> r
        }

    /** [beforeSeq]보다 앞선 메시지 중 최신 [PAGE_SIZE]개(없으면 가장 최근 것부터). */
    suspend fun messages(roomId: String, beforeSeq: Long? = null): ServerResult<MessagePage> =
        client.get("/chat/admin/rooms/$roomId/messages", mapOf("beforeSeq" to beforeSeq?.toString(), "limit" to PAGE_SIZE.toString()))

    companion object {
        // Sent as the limit on every message request.
        const val PAGE_SIZE = 50
    }
}
