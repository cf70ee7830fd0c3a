/*
 * Holds a spreadsheet import screen's state in one StateFlow and turns sheet rows into inventory
 * create requests. open reads the file on the IO dispatcher and passes it to load, which picks a
 * sheet. selectSheet, setColumn and setFallbackCategory change the header or column mapping, then
 * call rebuild to recompute baseRows. save sends valid rows whose ids are not in existing, marks
 * each row Saving, Saved or Failed as results arrive, and adds saved ids to existing so a later
 * save skips them. The existing set is kept through open, load and close.
 */
package com.velnerio.desktop.inventory

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.io.SheetFile
import com.velnerio.desktop.ui.io.SheetFiles
import com.velnerio.desktop.ui.table.CellId
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.server.RecordWriteResponse
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 재고 엑셀 가져오기 상태/로직 — 시트 선택, 헤더 행·컬럼 매핑, 가져온 행을 새 레코드로 저장하는
 * 부분을 맡는다. 저장에 성공한 응답은 하나씩 [onSaved]로 넘긴다.
 */
class InventoryImportModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
    private val onSaved: (RecordWriteResponse) -> Unit = {},
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private val _state = MutableStateFlow(ImportState())
    val state: StateFlow<ImportState> = _state.asStateFlow()

    suspend fun open(file: File) {
        val existing = _state.value.existing
        // Drops the previous file, mapping and edits before reading starts, keeping only existing,
        // so a failed read leaves an empty screen with an error.
        _state.value = ImportState(reading = true, existing = existing)
        val result = withContext(Dispatchers.IO) { SheetFiles.read(file) }
        result
            .onSuccess { load(it) }
            .onFailure { e -> _state.update { it.copy(reading = false, error = e.message ?: "파일을 읽지 못했어요.") } }
    }

    /** 파일을 열고 내용이 있는 첫 시트를 골라 자동 매핑한다(이미 가진 기존 재고 id는 보존). */
    fun load(file: SheetFile) {
        // indexOfFirst gives -1 when no sheet has a non-empty row, so it is clamped to 0: for
        // sheets [empty, data] this picks 1, and for all-empty sheets it picks 0.
        val first = file.sheets.indexOfFirst { s -> s.rows.any { r -> r.isNotEmpty() } }.coerceAtLeast(0)
        _state.update { ImportState(file = file, sheetIndex = first, existing = it.existing) }
        // With zero sheets, selectSheet would return silently at getOrNull, so the error is set
        // here instead.
        if (file.sheets.isEmpty()) _state.update { it.copy(error = "읽을 시트가 없어요.") } else selectSheet(first)
    }

    fun selectSheet(index: Int) {
        val file = _state.value.file ?: return
        val sheet = file.sheets.getOrNull(index) ?: return
        val h = InventoryImport.headerRow(sheet)
        // If the header index is past the last row, autoMap gets an empty list.
        val mapping = InventoryImport.autoMap(sheet.rows.getOrNull(h).orEmpty())
        _state.update {
            // Edits, row states and summary belong to the previous sheet's rows, so they are
            // reset.
            it.copy(sheetIndex = index, headerIndex = h, mapping = mapping, edits = EditBuffer(), rowStates = emptyMap(), summary = null)
        }
        rebuild()
    }

    fun setColumn(field: ImportField, column: Int?) {
        _state.update { s ->
            val next = s.mapping.filterValues { column == null || it != column }.toMutableMap()
            if (column == null) next.remove(field) else next[field] = column
            s.copy(mapping = next)
        }
        rebuild()
    }

    /** 카테고리를 못 정하는 행에 적용할 기본값. */
    fun setFallbackCategory(category: InventoryCategory?) {
        _state.update { it.copy(fallbackCategory = category) }
        rebuild()
    }

    /**
     * 이미 있는 재고 id — 화면이 쥐고 있던 baseline. 이 집합에 든 행은 저장하지 않고, 이 세션이
     * 저장한 행은 저장 직후 이 집합에 즉시 더한다.
     */
    fun setExisting(ids: Set<String>) {
        _state.update { it.copy(existing = ids) }
    }

    fun edit(cell: CellId, value: String, original: String) {
        _state.update {
            val edits = it.edits.set(cell, value, original)
            // The edited row's status is cleared. Saved rows are still skipped by save because
            // their ids are already in existing.
            it.copy(edits = edits, rowStates = it.rowStates - (cell.rowKey as String))
        }
    }

    // Reads the state once and rebuilds only baseRows, leaving edits untouched. It returns without
    // change when no file or sheet is loaded.
    private fun rebuild() {
        val s = _state.value
        val file = s.file ?: return
        val sheet = file.sheets.getOrNull(s.sheetIndex) ?: return
        _state.update {
            it.copy(
                baseRows = InventoryImport.rows(file, sheet, s.headerIndex, s.mapping, s.fallbackCategory),
                error = null,
            )
        }
    }

    fun close() {
        _state.update { ImportState(existing = it.existing) }
    }

    /**
     * 유효하고 아직 없는 행만 새 레코드로 보낸다. 저장한 행은 id를 즉시 기존 풀에 넣는다.
     * 연결이 끊겨 멈추면 그 사실을 알리고, 다시 저장하면 남은 행만 보낸다.
     */
    suspend fun save() {
        val s = _state.value
        // Prevents a second save while one is running.
        if (s.saving) return
        val target = s.rows.filter { it.valid && it.id !in s.existing && s.rowStates[it.id] != RowState.Saved }
        if (target.isEmpty()) {
            _state.update { it.copy(summary = "저장할 새 줄이 없어요.") }
            return
        }
        _state.update {
            // Every target row is marked Saving before sending; the callback then replaces each
            // mark with Saved or Failed.
            it.copy(saving = true, summary = null, rowStates = it.rowStates + target.associate { r -> r.id to RowState.Saving })
        }
        var saved = 0
        var failed = 0
        val sender = CreateSender(client, checked)

        // The callback runs per row; a non-null stop means sending halted before all rows were
        // handled.
        val stop = sender.send(target.map { InventoryImport.createOf(it, newId) }, onSaved) { id, result ->
            when (result) {
                is CreateSender.Result.Saved -> {
                    saved++
                    _state.update { it.copy(existing = it.existing + id, rowStates = it.rowStates + (id to RowState.Saved)) }
                }
                is CreateSender.Result.Failed -> {
                    failed++
                    _state.update { it.copy(rowStates = it.rowStates + (id to RowState.Failed(result.message))) }
                }
            }
        }

        _state.update {
            // "저장 중(Saving)" 처리하던 중 멈춰서 표시가 처리되지 않은 나머지 행을 도로 풀어 준다.
            val unsent = it.rowStates.filterValues { st -> st == RowState.Saving }.keys
            val next = buildString {
                append("${saved}줄을 저장했어요.")
                if (failed > 0) append(" ${failed}줄은 저장하지 못했어요(빨간 줄).")
                if (stop != null) append(" 연결이 끊겨 멈췄어요: 다시 \"저장\"을 누르면 남은 줄만 보내요.")
            }
            it.copy(saving = false, summary = next, rowStates = it.rowStates - unsent)
        }
    }
}
