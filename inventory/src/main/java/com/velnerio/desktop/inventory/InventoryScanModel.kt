package com.velnerio.desktop.inventory

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.scan.DesktopScan
import com.velnerio.desktop.ui.scan.ScanKind
import com.velnerio.desktop.ui.scan.ScanOutcome
import com.velnerio.desktop.ui.table.CellId
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.feature.inventory.ai.InventoryAiMapper
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.server.InventoryWireMapping
import com.velnerio.feature.inventory.server.RecordWriteResponse
import com.velnerio.feature.inventory.server.WireRecordCreate

import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

/**
 * **데스크톱 꺼내기**의 읽기·저장 오케스트레이션. 화면이 [state]를 그대로 그린다.
 *
 * 사진 한 장이 안 읽혀도 나머지 장은 표에 오르고(읽기 키가 없으면 거기서 멈춘다),
 * 저장에 실패한 행은 표에 남는다.
 *
 * @param checked 쓰기 응답을 검문하는 관문. [CreateSender]에 넘긴다.
 * @param scan 사진 준비·vision 호출 계층.
 * @param onSaved [CreateSender.send]에 넘기는 저장 콜백.
 */
class InventoryScanModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
    private val scan: DesktopScan = DesktopScan(client = client),
    private val onSaved: (RecordWriteResponse) -> Unit = {},
    private val today: () -> LocalDate = { LocalDate.now(ZoneId.of("Asia/Seoul")) },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private val _state = MutableStateFlow(ScanState())
    val state: StateFlow<ScanState> = _state.asStateFlow()

    /**
     * 사진을 읽어 표에 행을 붙인다. 이미 읽기가 진행 중이면 무시한다.
     * 읽기 키가 없다는 실패가 나오면 남은 사진은 읽지 않는다.
     */
    suspend fun read(files: List<File>) {
        // Guards re-entry, but the check and the busy = true update are separate steps. Concurrent
        // callers on different threads could both pass.
        if (_state.value.busy) return
        // Problems and the key flag are reset here, so the message list only ever describes the
        // latest read.
        _state.update { it.copy(busy = true, progress = "파일을 준비하고 있어요", problems = emptyList(), keyMissing = false) }

        val prepared = scan.prepare(files)
        val problems = prepared.skipped.map { (name, why) -> "$name: $why" }.toMutableList()

        val appended = mutableListOf<ScanDraft>()
        var keyMissing = false
        for ((i, image) in prepared.images.withIndex()) {
            _state.update { it.copy(progress = "AI가 읽고 있어요 (${i + 1}/${prepared.images.size}): ${image.label}") }

            // 오늘 날짜는 사진마다 읽는 시점에 잰다.
            when (val outcome = scan.read(ScanKind.INVENTORY, image, today())) {
                is ScanOutcome.Read -> {
                    // today() is read again after the vision call returns, so a read that crosses
                    // midnight dates its rows by the finish time, not the date the request was
                    // sent with.
                    val drafts = draftsOf(
                        json = outcome.json,
                        label = image.label,
                        photoId = image.photoId,
                        scanId = image.scanId,
                        // 사진마다 읽은 뒤의 "오늘".
                        scanDate = today(),
                        newId = newId,
                    )
                    // A successful read that yields zero records still counts as a problem, so the
                    // user learns the photo produced nothing.
                    if (drafts.isEmpty()) problems += "${image.label}: 입고 내용을 찾지 못했어요."
                    else appended += drafts
                }
                is ScanOutcome.Failed -> {
                    problems += "${image.label}: ${outcome.message}"
                    if (outcome.keyMissing) {
                        keyMissing = true
                        // A missing read key would fail every remaining photo the same way, so the
                        // loop stops at the first one. Photos after it get no problem line at all.
                        break
                    }
                }
            }
        }

        // 읽기 중 사용자가 행을 지웠을 수 있다 — 지금의 행 뒤에 나온 것만 붙인다.
        _state.update {
            // Appending to it.drafts (the current value) instead of a snapshot taken before
            // reading keeps rows the user removed or edited while the reads were running.
            it.copy(
                busy = false,
                progress = null,
                drafts = it.drafts + appended,
                problems = problems,
                keyMissing = keyMissing,
            )
        }
    }

    /**
     * 셀을 고친다. 고친 행의 저장 상태는 지운다.
     */
    fun edit(cell: CellId, value: String, original: String) {
        // Any edit drops the row's Saved/Failed mark. A row saved earlier and then changed becomes
        // sendable again on the next save().
        _state.update { it.copy(edits = it.edits.set(cell, value, original), rowStates = it.rowStates - (cell.rowKey as String)) }
    }

    /** 행을 지운다. 이 행에 쌓인 고치기 자국도 사라진다. */
    fun remove(ids: Set<Any>) {
        _state.update { s ->
            val drafts = s.drafts.filter { it.id !in ids }
            // Edits are keyed by row, so removing a row without clearing them would leave stale
            // marks if a row key were reused.
            val edits = ids.fold(s.edits) { acc, id -> acc.clearRow(id) }
            s.copy(drafts = drafts, edits = edits)
        }
    }

    /** 붙여 넣던 사진을 전부 버리고 빈 화면으로 돌아간다. */
    fun close() {
        scan.clear()
        _state.value = ScanState()
    }

    /**
     * 행의 저장 전 문제(셀 id -> 설명). 문제가 하나라도 있으면 그 행은 저장하지 않는다.
     */
    fun problemsOf(d: ScanDraft): Map<String, String> = buildMap {
        if (InventoryCategory.fromStoredOrNull(d.category) == null) put("category", "카테고리를 골라 주세요")
        // Blank date or amount is allowed and is sent as null by createOf. Only non-blank text
        // that does not parse is a problem.
        if (d.date.isNotBlank() && TableLogic.parseDate(d.date) == null) put("date", "2026-11-16처럼 적어 주세요")
        if (d.amount.isNotBlank() && TableLogic.parseNumber(d.amount) == null) put("amount", "숫자로 적어 주세요")
        // A row needs at least one of items or amount. With both blank there would be nothing to
        // record.
        if (d.items.isBlank() && d.amount.isBlank()) put("items", "품목이나 금액이 있어야 해요")
    }

    /**
     * 쓸 수 있는 행(아직 [RowState.Saved]가 아니고 문제가 없는 것)을 모아 생성 호출에 태운다. 부분 성공이 기본.
     */
    suspend fun save() {
        val s = _state.value
        if (s.saving) return
        // Saved rows are skipped, so pressing save again after a partial failure or a stop resends
        // only what is left. Failed rows are retried.
        val sendable = s.rows.filter { s.rowStates[it.id] != RowState.Saved && problemsOf(it).isEmpty() }
        if (sendable.isEmpty()) return

        _state.update {
            // Rows are marked Saving before any call. The final update relies on this to find rows
            // the sender never reached.
            it.copy(saving = true, rowStates = it.rowStates + sendable.associate { d -> d.id to RowState.Saving }, summary = null)
        }

        val sender = CreateSender(client = client, checked = checked)
        var saved = 0
        var failed = 0
        // A non-null return means the sender stopped early. Rows it never reported stay Saving
        // until the clearing step below.
        val stopped = sender.send(
            records = sendable.map { d -> createOf(d, edited = !s.edits.row(d.id).isEmpty(), newLineId = newId) },
            onAnswer = onSaved,
        ) { id, result ->
            when (result) {
                is CreateSender.Result.Saved -> {
                    saved++
                    _state.update { it.copy(rowStates = it.rowStates + (id to RowState.Saved)) }
                }
                is CreateSender.Result.Failed -> {
                    failed++
                    _state.update { it.copy(rowStates = it.rowStates + (id to RowState.Failed(result.message))) }
                }
            }
        }

        // 멈추는 바람에 아직 Saving으로 남은 행은 저장 상태를 지운다.
        _state.update {
            // Only rows still Saving are cleared; Saved and Failed marks from this run are kept
            // for the table.
            val unsent = it.rowStates.filterValues { state -> state == RowState.Saving }.keys
            val cleared = it.rowStates - unsent
            it.copy(
                saving = false,
                rowStates = cleared,
                summary = buildString {
                    append("${saved}개를 저장했어요.")
                    if (failed > 0) append(" ${failed}개는 저장하지 못했어요.")
                    if (stopped != null) append(" 연결이 끊겨 멈췄어요. 다시 저장하면 남은 것만 보내요.")
                },
            )
        }
    }

    companion object {
        /** 서버가 읽었음을 나타내는 모델 이름. */
        const val SERVER_MODEL = "server"

        /** 읽기 응답 하나를 draft 여러 행으로 풀어낸다. */
        fun draftsOf(
            json: JsonObject,
            label: String,
            photoId: String,
            scanId: String,
            scanDate: LocalDate,
            newId: () -> String,
        ): List<ScanDraft> {
            val extraction = InventoryAiMapper.map(json, scanDate)
            // The whole response is serialised once and shared by every row from this photo, so
            // each row carries the full raw JSON.
            val raw = json.toString()
            return extraction.records.map { r ->
                ScanDraft(
                    id = newId(),
                    imageLabel = label,
                    photoId = photoId,
                    // 같은 문서의 행들이 여기서 같은 scanId를 물려받는다.
                    scanId = scanId,
                    date = r.date?.toString() ?: "",
                    category = r.category.name,
                    amount = r.totalAmount?.toString() ?: "",
                    items = r.itemsText,
                    // 거래처·쪼갠 메모는 하나의 메모 칸으로 합친다.
                    memo = listOfNotNull(extraction.supplier?.let { "거래처: $it" }, r.splitNote)
                        .joinToString(" · "),
                    needsReview = r.needsReview.map {
                        when (it) {
                            InventoryField.DATE -> "date"
                            InventoryField.AMOUNT -> "amount"
                            InventoryField.ITEMS -> "items"
                        }
                    }.toSet(),
                    regions = InventoryWireMapping.regionsToWire(r.regions),
                    rawAiJson = raw,
                )
            }
        }

        /** draft → 서버로 보낼 생성 요청. */
        fun createOf(d: ScanDraft, edited: Boolean, newLineId: () -> String): WireRecordCreate {
            // problemsOf already blocks unknown categories before save, so the DEFAULT fallback
            // only applies when createOf is called directly.
            val category = InventoryCategory.fromStoredOrNull(d.category) ?: InventoryCategory.DEFAULT
            val items = d.items.takeIf { it.isNotBlank() }
            return WireRecordCreate(
                id = d.id,
                date = d.date.takeIf { it.isNotBlank() }?.let { TableLogic.parseDate(it)?.toString() },
                category = category.name,
                totalAmount = d.amount.takeIf { it.isNotBlank() }?.let { TableLogic.parseNumber(it) },
                memo = d.memo.take(2000),
                itemsText = items,
                lines = InventoryWireMapping.linesOf(category, items, newLineId),
                photoId = d.photoId,
                regions = d.regions,
                source = SERVER_MODEL,
                rawAi = d.rawAiJson,
                editedByUser = edited,
                photos = emptyList(),
                scanId = d.scanId,
            )
        }
    }
}
