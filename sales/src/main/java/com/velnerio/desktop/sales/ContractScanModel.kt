/*
 * Runs the contract-scan review flow: files go through `DesktopScan` preparation, each prepared
 * image is read once by the AI, and each JSON result becomes a review row. Rows can then be edited
 * or removed, and eligible rows are posted one by one to `/contracts`. All state is one immutable
 * `ContractScanState` in a `MutableStateFlow`, and every method replaces it with a copy. `read`
 * and `save` return at once when their `busy` or `saving` flag is already set. The companion's
 * pure helpers build rows, find blocking problems, overlay cell corrections and build the request
 * JSON.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.decodeServerBody
import com.velnerio.desktop.ui.scan.DesktopScan
import com.velnerio.desktop.ui.scan.ScanKind
import com.velnerio.desktop.ui.scan.ScanOutcome
import com.velnerio.desktop.ui.table.CellId
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.domain.ContractAiParser
import com.velnerio.feature.contract.domain.PhoneInput
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 계약서 스캔 스튜디오 상태기계. 파일 받아 읽기 →
 * 검수 표(`EditBuffer`+`RowState`) → 서버 `POST /contracts`로 저장.
 */
class ContractScanModel(
    private val client: ServerClient,
    /** 매 서버 호출 결과를 넘겨받는 검사 이음새. */
    private val checked: suspend (ServerResult<*>) -> Unit,
    private val scan: DesktopScan = DesktopScan(client),
    /** 저장으로 생성된 계약을 넘겨받는 이음새. */
    private val onSaved: (DeskContract) -> Unit = {},
    private val today: () -> LocalDate = { LocalDate.now(KST) },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // The only mutable state, exposed to observers as a read-only `StateFlow`.
    private val _state = MutableStateFlow(ContractScanState())
    val state: StateFlow<ContractScanState> = _state.asStateFlow()

    /** 파일 → 사진 준비 → 사진마다 AI 1회 → 검수 표에 합류. 계약서가 아닌 사진도 행으로 들어와
     *  [ContractScanRow.looksLikeContract]=false로 잡힌다. 키가 없다는 실패가 나오면 남은 사진은 읽지 않는다. */
    suspend fun read(files: List<File>) {
        if (_state.value.busy) return
        // Clears the previous run's problems, key flag and done message but keeps existing rows,
        // so a second read appends to the table.
        _state.update { it.copy(busy = true, status = "파일을 준비하고 있어요", problems = emptyList(), keyMissing = false, doneMessage = null) }
        val pre = scan.prepare(files)
        // Files skipped during preparation become "name: reason" lines that come before any
        // per-image failures.
        val problems = pre.skipped.map { (n, why) -> "$n: $why" }.toMutableList()
        var keyMissing = false
        val added = mutableListOf<ContractScanRow>()
        for ((i, s) in pre.images.withIndex()) {
            // The counter is 1-based, so the third of five images shows (3/5).
            _state.update { st -> st.copy(status = "AI가 읽고 있어요 (${i + 1}/${pre.images.size}): ${s.label}") }
            when (val o = scan.read(ScanKind.CONTRACT, s, today())) {
                is ScanOutcome.Read -> added += rowOf(o.json, s.label, s.photoId, today(), newId)
                is ScanOutcome.Failed -> {
                    problems += "${s.label}: ${o.message}"
                    // A missing key stops the loop so the remaining images are not sent, but rows
                    // already read in this run are still kept.
                    if (o.keyMissing) {
                        keyMissing = true
                        break
                    }
                }
            }
        }
        // Rows are appended only after the loop ends, and the problem list replaces the old one
        // rather than adding to it.
        _state.update {
            it.copy(
                busy = false, status = null, rows = it.rows + added,
                problems = problems, keyMissing = keyMissing,
            )
        }
    }

    /** 셀 교정을 기록하고, 그 행의 저장 상태를 지워 다시 저장할 수 있게 한다. */
    fun edit(cell: CellId, value: String, original: String) {
        // Dropping the row's `rowStates` entry makes a `Saved` or `Failed` row eligible again in
        // `save`; the row key is cast to `String`, matching the ids from `newId`.
        _state.update {
            it.copy(
                edits = it.edits.set(cell, value, original),
                rowStates = it.rowStates - (cell.rowKey as String),
            )
        }
    }

    /** 이미 만들어진 행을 검수 표에 덧붙인다. */
    internal fun addRows(rows: List<ContractScanRow>) {
        _state.update { it.copy(rows = it.rows + rows) }
    }

    /** 선택 삭제 — 표는 메모리 스테이징이라 되살릴 곳이 없다(후속 반영 없음). */
    fun remove(ids: Set<Any>) {
        // Removes the rows and folds `clearRow` over each id so their recorded edits go too.
        _state.update { st -> st.copy(rows = st.rows.filterNot { it.id in ids }, edits = ids.fold(st.edits) { e, id -> e.clearRow(id) }) }
    }

    /** 표 닫기 — 스캔 자료와 남은 행을 버린다. */
    fun close() {
        // Clears scan data first, then replaces the state with a fresh default, discarding rows,
        // edits and flags.
        scan.clear()
        _state.value = ContractScanState()
    }

    /**
     * 저장 가능한(문제 0 · 아직 저장 안 됨) 행을 각각 서버에 커밋한다. 거부는 행과 함께 사유를
     * 남기고 이어 간다(한 건 실패가 표 전체 저장을 막지 않는다). 저장 중인 행은 서버 라운드트립 동안
     * `Saving` 표식.
     */
    suspend fun save() {
        // One snapshot is taken here, so the target list and the `edited` flags come from state as
        // it was when save began.
        val s = _state.value
        if (s.saving) return
        // Takes targets from `shown`, skips rows already `Saved` or having any blocking problem,
        // and retries `Failed` rows.
        val targets = s.shown.filter { s.rowStates[it.id] != RowState.Saved && problemsOf(it).isEmpty() }
        // With nothing eligible, no flag is set and no message is shown.
        if (targets.isEmpty()) return
        _state.update { it.copy(saving = true, doneMessage = null) }
        var done = 0
        targets.forEach { row ->
            _state.update { it.copy(rowStates = it.rowStates + (row.id to RowState.Saving)) }
            // `edited` is true when the snapshot holds any correction for this row.
            val body = createBody(row, edited = !s.edits.row(row.id).isEmpty()).toString()
            val res = client.request(
                method = "POST",
                path = "/contracts",
                body = body,
                decode = { decodeServerBody<ContractCreateAnswer>(it) },
            )
            // Every result, success or error, is handed to `checked` before it is interpreted.
            checked(res)
            when (res) {
                is ServerResult.Ok -> {
                    done++
                    onSaved(res.value.contract)
                    _state.update { it.copy(rowStates = it.rowStates + (row.id to RowState.Saved)) }
                }
                is ServerResult.Err -> _state.update {
                    // A rejection stores the server message on the row and the loop continues with
                    // the next target.
                    it.copy(rowStates = it.rowStates + (row.id to RowState.Failed(res.error.message)))
                }
            }
        }
        // With 5 targets and 3 successes the message reads "계약 3건을 저장했어요. 2건은 저장하지 못했어요(빨간 줄).";
        // with no failures the second sentence is omitted.
        _state.update {
            it.copy(
                saving = false,
                doneMessage = "계약 ${done}건을 저장했어요." +
                    if (done < targets.size) " ${targets.size - done}건은 저장하지 못했어요(빨간 줄)." else "",
            )
        }
    }

    companion object {
        /**
         * AI JSON → 검수 표 행. 원본 JSON 문자열도 함께 담는다.
         */
        fun rowOf(json: kotlinx.serialization.json.JsonObject, label: String, photoId: String, today: LocalDate, newId: () -> String): ContractScanRow {
            // The parser supplies the draft, check marks, hints and contract guess, and the
            // original JSON is kept as a string for `rawAiJson` in the request body.
            val p = ContractAiParser.parse(json, today)
            return ContractScanRow(
                id = newId(), imageLabel = label, photoId = photoId,
                draft = p.draft, needsCheck = p.needsCheck, hints = p.hints,
                looksLikeContract = p.looksLikeContract, rawAiJson = json.toString(),
            )
        }

        /**
         * 저장 전에 막는 문제 칸(= 빨간 칸).
         *  * 고객 이름 없음
         *  * 계약일이 채워졌는데 ISO 날짜가 아님
         */
        fun problemsOf(r: ContractScanRow): Map<ContractField, String> = buildMap {
            // A whitespace-only name counts as missing.
            if (r.draft.name.isBlank()) put(ContractField.NAME, "이름이 필요해요")
            // An empty date is allowed, but any other text must parse as an ISO `yyyy-MM-dd` date,
            // so "2026/11/16" is flagged.
            if (r.draft.contractDate.isNotBlank() && runCatching { LocalDate.parse(r.draft.contractDate) }.isFailure) {
                put(ContractField.CONTRACT_DATE, "2026-11-16처럼 적어 주세요")
            }
        }

        /** 행에 셀 교정을 덮어 초안을 다시 만들고, 손댄 칸은 확인 표시와 힌트에서 뺀다. */
        fun applyEdits(r: ContractScanRow, values: Map<String, String>): ContractScanRow {
            // With no corrections, the same row instance is returned unchanged.
            if (values.isEmpty()) return r
            var d = r.draft
            // Each key overrides only its own field; fields without a key keep their draft value.
            values[ContractField.NAME.key]?.let { d = d.copy(name = it.trim()) }
            values[ContractField.PHONE.key]?.let { d = d.copy(phoneDigits = PhoneInput.extractDigits(it)) }
            values[ContractField.JOIN_ROUTES.key]?.let { t ->
                val (routes, other) = ContractCellText.parseJoinRoutes(t)
                d = d.copy(joinRoutes = routes, joinRouteOther = other)
            }
            values[ContractField.PAYMENT_METHODS.key]?.let { t ->
                val (methods, amounts) = ContractCellText.parsePayments(t)
                d = d.copy(paymentMethods = methods, paymentAmounts = amounts)
            }
            values[ContractField.AMOUNT.key]?.let { t ->
                d = d.copy(amountText = TableLogic.parseNumber(t)?.toString() ?: t.filter(Char::isDigit))
            }
            values[ContractField.CONTRACT_DATE.key]?.let { t ->
                d = d.copy(contractDate = TableLogic.parseDate(t)?.toString() ?: t.trim())
            }
            values[ContractField.NOTES.key]?.let { d = d.copy(notes = it) }
            return r.copy(
                draft = d,
                needsCheck = r.needsCheck - values.keys.mapNotNull { k -> ContractField.entries.firstOrNull { it.key == k } }.toSet(),
                hints = r.hints - values.keys.mapNotNull { k -> ContractField.entries.firstOrNull { it.key == k } }.toSet(),
            )
        }

        /**
         * 서버 계약 생성 요청 본문 JSON.
         */
        fun createBody(r: ContractScanRow, edited: Boolean): JsonObject = buildJsonObject {
            val d = r.draft
            // The client-generated row id is sent as the contract id.
            put("id", r.id)
            put("name", d.name.trim())
            put("phone", d.phoneDigits)
            // Sorting by ordinal gives the array a stable order whatever the set's iteration
            // order.
            putJsonArray("joinRoutes") { d.joinRoutes.sortedBy { it.ordinal }.forEach { add(JsonPrimitive(it.name)) } }
            // The free text is sent only when `OTHER` is selected and the text is non-blank, cut
            // to 100 characters; otherwise it is JSON null.
            put("joinRouteOther", if (d.joinRoutes.contains(JoinRoute.OTHER) && d.joinRouteOther.isNotBlank())
                JsonPrimitive(d.joinRouteOther.take(100)) else JsonNull)
            putJsonArray("paymentMethods") { d.paymentMethods.sortedBy { it.ordinal }.forEach { add(JsonPrimitive(it.name)) } }
            // Amounts are keyed by payment method name.
            putJsonObject("paymentAmounts") { d.selectedPaymentAmounts.forEach { (m, v) -> put(m.name, v) } }
            // Notes are cut to 2000 characters.
            put("notes", d.notes.take(2000))
            put("amount", d.amount)
            // A blank date is sent as null rather than an empty string.
            put("contractDate", d.contractDate.ifBlank { null })
            put("photoId", r.photoId)
            put("aiModel", "server")
            put("rawAiJson", r.rawAiJson)
            put("edited", edited)
        }
    }
}
