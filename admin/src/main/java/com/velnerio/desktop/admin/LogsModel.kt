/*
 * Drives an admin log viewer with three tabs (change history, access log, error log) and an undo
 * action for change entries, keeping everything in one state flow that the UI observes. load
 * fetches the first page for the current tab, and more appends the next page using the cursor
 * saved from the previous answer. Every server result passes through the checked hook before state
 * is updated. undo posts to the server, reports any fields it could not restore, then reloads the
 * current tab.
 */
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

/**
 * 변경 기록 + 접속 로그 + 에러 로그 + 되돌리기.
 *  - [AuditPage.next]·[AccessPage.next]는 다음 쪽 커서라 그대로 `before`로 넘긴다.
 *    그래서 현재 목록 길이를 들고 다니지 않고 다음 값만 저장한다.
 *  - 에러 로그는 최근 N건 한 장이라 "더 보기"가 없다.
 *  - 클라가 권한을 계산하지 않는다.
 */
class LogsModel(
    private val client: ServerClient,
    /** 서버 응답마다 불러서 검사하는 훅. */
    private val checked: suspend (ServerResult<*>) -> Unit,
    private val pageSize: Int = 100,
) {
    /**
     * Only this class writes the state; callers read it through the read-only state flow.
     */
    private val _state = MutableStateFlow(LogsState())
    val state: StateFlow<LogsState> = _state.asStateFlow()

    suspend fun setTab(tab: LogTab) {
        // Clears the previous notice, such as an undo message, before the new tab loads.
        _state.update { it.copy(tab = tab, message = null) }
        load()
    }

    /** 필터는 변경 기록에만 쓰여서, 그 탭일 때만 목록을 처음부터 다시 받는다. */
    suspend fun setFilter(filter: LogFilter) {
        _state.update { it.copy(filter = filter) }
        // On the other tabs the filter is only stored, and changesPage applies it the next time
        // the change tab loads.
        if (_state.value.tab == LogTab.CHANGES) load()
    }

    suspend fun load() {
        // On Err only load changes, so the lists keep whatever they held before.
        _state.update { it.copy(load = LoadState.Loading) }
        when (_state.value.tab) {
            // A null cursor asks for the newest page, and the result replaces changes and next
            // instead of appending, so a reload starts over.
            LogTab.CHANGES -> changesPage(before = null).let {
                _state.update { s ->
                    when (it) {
                        is ServerResult.Ok -> s.copy(
                            load = LoadState.Ready,
                            changes = it.value.items, next = it.value.next,
                        )
                        is ServerResult.Err -> s.copy(load = LoadState.of(it.error))
                    }
                }
            }
            LogTab.ACCESS -> {
                client.get<AccessPage>(
                    "/admin/access-log",
                    query = mapOf("limit" to pageSize.toString()),
                ).let {
                    checked(it)
                    _state.update { s ->
                        when (it) {
                            is ServerResult.Ok -> s.copy(
                                load = LoadState.Ready,
                                access = it.value.items, accessNext = it.value.next,
                            )
                            is ServerResult.Err -> s.copy(load = LoadState.of(it.error))
                        }
                    }
                }
            }
            LogTab.ERRORS -> {
                // The fixed limit of 200 ignores pageSize, and no cursor is kept because this tab
                // has no further pages.
                client.get<ErrorPage>("/admin/errors", query = mapOf("limit" to "200")).let {
                    checked(it)
                    _state.update { s ->
                        when (it) {
                            is ServerResult.Ok -> s.copy(load = LoadState.Ready, errors = it.value.items)
                            is ServerResult.Err -> s.copy(load = LoadState.of(it.error))
                        }
                    }
                }
            }
        }
    }

    /** "더 보기". 변경 기록과 접속 로그만 더 받아올 게 있다. 에러 로그는 한 장이 전부다. */
    suspend fun more() {
        val s = _state.value
        when (s.tab) {
            LogTab.CHANGES -> {
                // A null cursor means there are no more pages, so the method returns without a
                // request.
                val before = s.next ?: return
                changesPage(before).let {
                    // An Err changes nothing here and sets no load state, so the list and cursor
                    // stay as they were and more can be called again.
                    if (it is ServerResult.Ok) _state.update { current ->
                        current.copy(changes = current.changes + it.value.items, next = it.value.next)
                    }
                }
            }
            LogTab.ACCESS -> {
                // Same rule as the change tab: a null accessNext means there is nothing left to
                // load.
                val before = s.accessNext ?: return
                client.get<AccessPage>(
                    "/admin/access-log",
                    query = mapOf("limit" to pageSize.toString(), "before" to before.toString()),
                ).let {
                    checked(it)
                    if (it is ServerResult.Ok) _state.update { current ->
                        current.copy(access = current.access + it.value.items, accessNext = it.value.next)
                    }
                }
            }
            LogTab.ERRORS -> Unit
        }
    }

    private suspend fun changesPage(before: Long?): ServerResult<AuditPage> {
        val filter = _state.value.filter.query()
        return client.get<AuditPage>(
            "/admin/audit",
            query = filter + mapOf("limit" to pageSize.toString(), "before" to before?.toString()),
        ).also {
            checked(it)
        }
    }

    /** 되돌림 버튼을 눌렀다. 바로 실행하지 않고 확인을 거친다. */
    fun askUndo(entry: AuditEntry) {
        // confirm holds the entry waiting for confirmation until cancelUndo or undo clears it.
        _state.update { it.copy(confirm = entry, message = null) }
    }

    fun cancelUndo() {
        _state.update { it.copy(confirm = null) }
    }

    /** 되돌린다. `true`면 목록을 새로 받았다. */
    suspend fun undo(entry: AuditEntry): Boolean {
        _state.update { it.copy(busy = true, confirm = null, message = null) }
        val r = client.post<UndoAnswer>("/admin/audit/${entry.id}/undo", EmptyBody())
        checked(r)
        return when (r) {
            is ServerResult.Ok -> {
                // 되돌리지 못한 필드는 안내 문구 뒤에 덧붙인다.
                val notRestored = r.value.notRestored
                // With two unrestored fields, their LogText.field names are joined with ", " and
                // appended; an empty list leaves only the short success text.
                val tail = if (notRestored.isNotEmpty()) {
                    " ${notRestored.joinToString(", ") { LogText.field(it) }}은(는) 예전 값을 남기지 않아서 그대로예요."
                } else ""
                _state.update {
                    it.copy(busy = false, message = "되돌렸어요.$tail", messageIsError = false)
                }
                // load does not touch message, so the success notice stays visible after the
                // reload.
                load()
                true
            }
            is ServerResult.Err -> {
                // On failure the list is not reloaded, and the server's error text is shown as an
                // error message.
                _state.update { it.copy(busy = false, message = r.error.message, messageIsError = true) }
                false
            }
        }
    }
}
