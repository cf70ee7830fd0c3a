package com.velnerio.desktop.lessons

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.LoadState
import com.velnerio.feature.chat.ChatApi
import com.velnerio.feature.chat.Room
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Экран сообщений: только ЧТЕНИЕ для администратора. Писать отсюда нельзя,
 * поэтому здесь нет отправки — только список комнат и чтение переписки.
 */
class ChatViewModel(
    client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
) {
    private val api = ChatApi(client)

    private val _state = MutableStateFlow(ChatViewState())
    val state: StateFlow<ChatViewState> = _state.asStateFlow()

    /** Загрузить список переписок. */
    suspend fun load() {
        // Loading is shown only on the first load, so a refresh keeps the current list visible.
        if (_state.value.rooms.isEmpty()) _state.update { it.copy(loadState = LoadState.Loading) }
        val r = api.adminRooms()
        checked(r)
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(
                    loadState = LoadState.Ready,
                    // Свежие переписки выше.
                    rooms = r.value.sortedByDescending { room -> room.lastMessageAt ?: 0L },
                )
                is ServerResult.Err -> {
                    // A failure replaces the screen only when there is nothing to show. Otherwise
                    // it becomes an error message over the existing list.
                    if (it.rooms.isEmpty()) it.copy(loadState = LoadState.of(r.error))
                    else it.copy(error = r.error.message)
                }
            }
        }
    }

    /** Запросить открытие переписки — сначала через окно подтверждения. */
    fun askOpen(room: Room) = _state.update { it.copy(openRoom = room) }

    /** Закрыть окно подтверждения без открытия. */
    fun cancelOpen() = _state.update { it.copy(openRoom = null) }

    /** Открыть переписку и загрузить её последние сообщения. */
    suspend fun open(room: Room) {
        // Сразу переключиться на комнату;
        // диалог подтверждения закрываем тем же присваиванием.
        _state.update {
            // Clearing messages keeps the previous room's messages from showing while this room
            // loads.
            it.copy(roomId = room.id, messages = emptyList(), hasMore = false, error = null, openRoom = null)
        }
        val r = api.messages(roomId = room.id)
        checked(r)
        // The request suspends, so the user may have opened or closed another room meanwhile.
        // Applying a stale reply would put this room's messages into that one.
        if (_state.value.roomId != room.id) return   // пока ждали — уже открыли/закрыли другую
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(
                    messages = r.value.items.sortedBy { m -> m.seq },
                    hasMore = r.value.items.size >= ChatApi.PAGE_SIZE,
                )
                is ServerResult.Err -> it.copy(error = r.error.message)
            }
        }
    }

    /** Дозагрузить более старые сообщения. */
    suspend fun older() {
        val s = _state.value
        val roomId = s.roomId ?: return
        // With no messages there is no seq to page back from, so nothing is requested.
        val oldest = s.messages.firstOrNull()?.seq ?: return
        val r = api.messages(roomId = roomId, beforeSeq = oldest)
        checked(r)
        // Errors here are left to checked only. The loaded messages and any earlier error stay as
        // they are.
        if (r is ServerResult.Ok && _state.value.roomId == roomId) {
            _state.update { cur ->
                val merged = (r.value.items + cur.messages).distinctBy { it.id }.sortedBy { m -> m.seq }
                // A full page of 50 or more is taken to mean older messages may remain. A shorter
                // page ends paging.
                cur.copy(messages = merged, hasMore = r.value.items.size >= ChatApi.PAGE_SIZE)
            }
        }
    }

    /** Вернуться к списку переписок. */
    fun close() = _state.update { it.copy(roomId = null, messages = emptyList()) }
}
