/*
 * Immutable chat screen state holding the room list, the selected room id, its messages, a paging
 * flag, error text and a room to open.
 */
package com.velnerio.desktop.lessons

import com.velnerio.desktop.ui.LoadState
import com.velnerio.feature.chat.Message
import com.velnerio.feature.chat.Room

data class ChatViewState(
    val loadState: LoadState = LoadState.Loading,
    val rooms: List<Room> = emptyList(),
    val roomId: String? = null,
    val messages: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val error: String? = null,
    /** Кимнинг ёнига бормоқчимиз — серверда комната ҳали йўқ бўлиши мумкин. */
    val openRoom: Room? = null,
) {
    /**
     * Recomputed on every read by matching roomId against rooms, so it is null when nothing is
     * selected or that id is not in the list.
     */
    val room: Room? get() = rooms.firstOrNull { it.id == roomId }
}
