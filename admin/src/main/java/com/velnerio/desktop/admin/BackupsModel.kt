package com.velnerio.desktop.admin

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import com.velnerio.core.server.post
import com.velnerio.desktop.ui.LoadState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 서버 백업 목록을 읽고, "지금 백업"을 부탁한다. */
class BackupsModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
) {
    private val _state = MutableStateFlow(BackupsState())
    val state: StateFlow<BackupsState> = _state.asStateFlow()

    suspend fun load() {
        // 이미 목록이 있으면 새로고침 동안 로딩으로 비우지 않는다.
        if (_state.value.load !is LoadState.Ready) _state.update { it.copy(load = LoadState.Loading) }
        val r = client.get<BackupsEnvelope>(PATH)
        checked(r)
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(load = LoadState.Ready, items = r.value.items)
                is ServerResult.Err -> if (it.load is LoadState.Ready) it.copy(message = r.error.message, messageIsError = true)
                    else it.copy(load = LoadState.of(r.error))
            }
        }
    }

    suspend fun backUpNow() {
        if (_state.value.running) return
        _state.update { it.copy(running = true, message = null) }
        val r = client.post<BackupRun>(PATH, EmptyBody())
        checked(r)
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(message = "백업했어요. ${r.value.key} (${sizeText(r.value.size)})", messageIsError = false)
                is ServerResult.Err -> it.copy(message = r.error.message, messageIsError = true)
            }
        }
        load()
        _state.update { it.copy(running = false) }
    }

    fun status(s: BackupsState): String = when {
        s.running -> "백업하는 중이에요…"
        s.items.isEmpty() -> "아직 백업이 없어요."
        else -> "마지막 백업 ${timeText(s.items.maxOf { it.uploadedAt })}"
    }

    companion object {
        /** 서버의 백업 목록(GET)과 지금 백업(POST). */
        const val PATH = "/admin/backups"

        /** 바이트 수를 "9 KB", "10 MB"처럼. */
        fun sizeText(bytes: Long): String = when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024L * 1024 -> "${bytes / 1024} KB"
            bytes < 1024L * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024L * 1024 * 1024)} GB"
        }
    }
}
