/*
 * Keeps the trash screen's state in one StateFlow. load fills items from the server, and restore
 * posts one request per id and tracks each row in rowStates. Each result goes to checked before
 * the state changes, and restored records leave items and are passed to onRestored.
 */
package com.velnerio.desktop.inventory

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.decodeServerBody
import com.velnerio.core.server.get
import com.velnerio.desktop.ui.LoadState
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.feature.inventory.server.RecordWriteResponse
import com.velnerio.feature.inventory.server.WireRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 휴지통(삭제 복구) 화면의 상태 + 동작 모델.
 *
 * - [load]  → `GET /inventory/trash`. 삭제된 record 목록.
 * - [restore] → `POST /inventory/records/{id}/restore`. partial 복구 — 한 row 실패가 다른 row 를 막지 않음.
 *   성공 시 [onRestored] 콜백으로 복구된 record 를 알린다.
 */
class InventoryTrashModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
    /** 복구 성공 시 복구된 record 를 알린다. */
    private val onRestored: (RecordWriteResponse) -> Unit,
) {

    private val _state = MutableStateFlow(TrashState())
    val state: StateFlow<TrashState> = _state.asStateFlow()

    suspend fun load() {
        val r = client.get<TrashList>("/inventory/trash")
        checked(r)
        // On Err only the load state changes, so items from an earlier successful load stay shown.
        _state.update { s ->
            when (r) {
                is ServerResult.Ok  -> s.copy(load = LoadState.Ready, items = r.value.items)
                is ServerResult.Err -> s.copy(load = LoadState.of(r.error))
            }
        }
    }

    /**
     * 부분 복구 — 한 row 가 실패해도 다른 row 진행.
     */
    suspend fun restore(ids: Collection<String>) {
        // Ids run one after another, and each request is awaited before the next starts; a failure
        // only marks its own row.
        for (id in ids) {
            // While its request runs, the row shows Saving, and this map entry replaces any
            // earlier state for that id.
            _state.update { it.copy(rowStates = it.rowStates + (id to RowState.Saving)) }
            val r = client.request("POST", "/inventory/records/$id/restore", body = "{}") {
                decodeServerBody<RecordWriteResponse>(it)
            }
            checked(r)
            when (r) {
                is ServerResult.Ok -> {
                    onRestored(r.value)
                    // For example, with items a and b, restoring a leaves only b and drops a's row
                    // state.
                    _state.update { s ->
                        s.copy(
                            items = s.items.filter { it.id != id },
                            rowStates = s.rowStates - id,
                        )
                    }
                }
                is ServerResult.Err -> {
                    // The failed record stays in items with its error message, so it can be
                    // restored again.
                    _state.update {
                        it.copy(rowStates = it.rowStates + (id to RowState.Failed(r.error.message)))
                    }
                }
            }
        }
    }

    data class TrashState(
        val load: LoadState = LoadState.Loading,
        val items: List<WireRecord> = emptyList(),
        val rowStates: Map<String, RowState> = emptyMap(),
    )
}
