/*
 * Holds the inventory desk's screen state in one StateFlow and changes it only through
 * copy-on-update. sync pages through /sync under a mutex, merging records and stock by id and
 * sorting them once at the end. edit, bulkSet and discard fill the EditBuffer, and save and
 * saveItems turn each edited row into a PATCH whose reply is merged back through apply. Row states
 * move from Saving to Saved, Conflict or Failed, and the next successful sync drops the Saved
 * marks. Every server result goes to checked before it is inspected.
 */
package com.velnerio.desktop.inventory

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.desktop.ui.LoadState
import com.velnerio.desktop.ui.table.CellId
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.server.InventoryWireMapping
import com.velnerio.feature.inventory.server.RecordWriteResponse
import com.velnerio.feature.inventory.server.SyncResponse
import com.velnerio.feature.inventory.server.WireRecord
import com.velnerio.feature.inventory.server.WireStock
import java.text.Collator
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

// 재고 화면 상태 — /sync 동기화, 셀 편집 버퍼(EditBuffer), 행 상태(RowState), 기록 되쓰기(PATCH)를 묶는다.
class InventoryDeskModel(
	private val client: ServerClient,
	// 모든 서버 응답을 호출 쪽에 먼저 넘겨 검사하게 한다.
	private val checked: suspend (ServerResult<*>) -> Unit,
	// 품목 줄 id 발급 — 주입할 수 있다.
	private val newId: () -> String = { UUID.randomUUID().toString() },
) {
	private val _state = MutableStateFlow(InventoryDeskState())
	val state: StateFlow<InventoryDeskState> = _state.asStateFlow()

	// 동기화가 겹치지 않게 한다.
	private val syncLock = Mutex()

	// A second caller waits on the lock, then starts from whatever cursor the first call stored.
	suspend fun sync() {
		syncLock.withLock {
			var from = _state.value.seq
			// A zero cursor means there is no snapshot yet, so it is treated like a reset from the
			// start.
			var conflict = from == 0L
			var applied = false
			// Seeded with the current snapshot so each page is applied as a delta; keying by id
			// lets a later page replace an earlier row.
			val records = LinkedHashMap<String, WireRecord>().also { into ->
				_state.value.records.forEach { into[it.id] = it }
			}
			val stock = LinkedHashMap<String, WireStock>().also { into ->
				_state.value.stock.forEach { into[it.id] = it }
			}
			var categories = _state.value.categories
			var newCursor = from
			var pages = 0
			// At most MAX_PAGES requests, so up to 100,000 rows per call; when the cap is hit, the
			// last page's cursor is kept and the next sync resumes there.
			while (pages++ < MAX_PAGES) {
				val query = buildMap {
					put("after", from.toString())
					put("limit", PAGE.toString())
					// full=1 is never on the first request, only on follow-up pages after a reset
					// or a start from zero.
					if (conflict && applied) put("full", "1")
				}
				val outcome = client.request(
					method = "GET",
					path = "/sync",
					query = query,
					decode = { body -> serverClientJson.decodeFromString(SyncResponse.serializer(), body) },
				)
				checked(outcome)
				val page = when (outcome) {
					is ServerResult.Err -> {
						// With data already on screen, the error only fills refreshError and the
						// old snapshot stays visible; otherwise the load state itself becomes the
						// error.
						_state.update {
							val load = LoadState.of(outcome.error)
							if (it.load == LoadState.Ready) it.copy(refreshError = load.message) else it.copy(load = load)
						}
						// Pages merged earlier in this call are dropped and seq is unchanged, so
						// the next sync fetches them again.
						return@withLock
					}
					is ServerResult.Ok -> outcome.value
				}
				if (page.reset) {
					// 서버가 처음부터 다시 보낸다 — 쌓아 둔 기록·재고를 버린다.
					records.clear()
					stock.clear()
					conflict = true
				}
				// Rows flagged deleted act as tombstones and remove the id.
				page.records.forEach { if (it.deleted) records.remove(it.id) else records.put(it.id, it) }
				page.stock.forEach { if (it.deleted) stock.remove(it.id) else stock.put(it.id, it) }
				// An empty category list keeps the previous categories.
				if (page.categories.isNotEmpty()) categories = page.categories
				applied = true
				// reset 없이 커서도 전진하지 않으면 되풀이다 — 무한히 돌지 않는다.
				val again = page.more && (page.reset || page.seq > from)
				newCursor = page.seq
				from = page.seq
				if (!again) break
			}
			// Sorting runs once over the merged maps rather than per page.
			_state.update {
				// 저장됨 표시는 동기화가 끝나면 사라진다.
				it.copy(
					load = LoadState.Ready,
					records = sortRecords(records.values),
					stock = sortStock(stock.values),
					categories = categories,
					seq = newCursor,
					rowStates = it.rowStates.filterValues { state -> state !is RowState.Saved },
					refreshError = null,
				)
			}
		}
	}

	// 충돌·실패 행의 편집을 버리고 다시 동기화한다.
	suspend fun reloadConflicts() {
		// Collected from the snapshot before the update, so only rows marked at this moment are
		// reset.
		val rows = _state.value.rowStates.filterValues {
			it is RowState.Conflict || it is RowState.Failed
		}.keys
		_state.update {
			val edits = rows.fold(it.edits) { buffer, id -> buffer.clearRow(id) }
			it.copy(edits = edits, rowStates = it.rowStates - rows)
		}
		// Marks and edits are already gone even if this sync fails.
		sync()
	}

	// ── 편집 ────────────────────────────────────────────────────────

	fun edit(cell: CellId, value: String, original: String) = _state.update {
		// Typing into a row clears its Saved, Conflict or Failed mark; row keys must be Strings or
		// the cast throws.
		it.copy(edits = it.edits.set(cell, value, original), rowStates = it.rowStates - (cell.rowKey as String))
	}

	// Row states are kept; only pending edits go.
	fun discard() = _state.update { it.copy(edits = EditBuffer()) }

	// 여러 행의 같은 열에 같은 값을 넣는다 — 스냅샷에 없는 행은 건너뛴다.
	fun bulkSet(ids: Collection<String>, column: String, value: String) {
		// The original value comes from the snapshot record via originalOf; ids not in the
		// snapshot get no edit, but their row states are still removed.
		_state.update { current ->
			val buffer = ids.fold(current.edits) { acc, rowKey ->
				val row = current.records.firstOrNull { it.id == rowKey } ?: return@fold acc
				acc.set(CellId(rowKey, column), value, originalOf(row, column))
			}
			current.copy(edits = buffer, rowStates = current.rowStates - ids.toSet())
		}
	}

	// 밖에서 받은 쓰기 응답을 상태에 반영한다.
	fun applyWrite(answer: RecordWriteResponse) = apply(answer)

	// ── 기록 되쓰기 ─────────────────────────────────────────────────

	// 편집된 행마다 PATCH 한 번을 보낸다 — 건드리지 않은 열은 기록의 현재 값 그대로다.
	suspend fun save() {
		val before = _state.value
		// A second call while saving, or with nothing edited, returns at once.
		if (before.saving || before.edits.isEmpty) return
		_state.update { it.copy(saving = true) }
		// The key list is fixed before any request, and rows are sent one after another.
		before.edits.rowKeys.forEach { key ->
			val rowKey = key as String
			val record = _state.value.records.firstOrNull { it.id == rowKey }
			if (record == null) {
				// 받은 스냅샷에 없는 기록(지운 행 등) — 되쓸 대상이 없다.
				_state.update { it.copy(edits = it.edits.clearRow(rowKey)) }
				return@forEach
			}
			// Read from the current buffer, so later keystrokes on a not-yet-sent row are
			// included.
			val row = _state.value.edits.row(rowKey)
			_state.update { it.copy(rowStates = it.rowStates + (rowKey to RowState.Saving)) }
			// With items null, itemsText comes from an "items" edit or the record.
			val outcome = patch(record, row, items = null)
			_state.update {
				when (outcome) {
					// Only success clears the row's edits; Conflict and Failed keep them for a
					// retry or reloadConflicts.
					SaveOutcome.Saved -> it.copy(
						edits = it.edits.clearRow(rowKey),
						rowStates = it.rowStates + (rowKey to RowState.Saved),
					)
					is SaveOutcome.Conflict -> it.copy(
						rowStates = it.rowStates + (rowKey to RowState.Conflict(outcome.message)),
					)
					is SaveOutcome.Failed -> it.copy(
						rowStates = it.rowStates + (rowKey to RowState.Failed(outcome.message)),
					)
				}
			}
		}
		_state.update { it.copy(saving = false) }
	}

	// 품목 목록을 그 행의 편집과 함께 되쓴다.
	suspend fun saveItems(recordId: String, items: List<InventoryItem>): SaveOutcome {
		val record = _state.value.records.firstOrNull { it.id == recordId }
			?: return SaveOutcome.Failed("이미 지워진 기록이에요.")
		_state.update { it.copy(rowStates = it.rowStates + (recordId to RowState.Saving)) }
		// The passed items override any "items" edit in the buffer, while the row's other edits go
		// out with them.
		val outcome = patch(record, _state.value.edits.row(recordId), items)
		_state.update {
			when (outcome) {
				SaveOutcome.Saved -> it.copy(
					edits = it.edits.clearRow(recordId),
					rowStates = it.rowStates + (recordId to RowState.Saved),
				)
				is SaveOutcome.Conflict -> it.copy(
					rowStates = it.rowStates + (recordId to RowState.Conflict(outcome.message)),
				)
				is SaveOutcome.Failed -> it.copy(
					rowStates = it.rowStates + (recordId to RowState.Failed(outcome.message)),
				)
			}
		}
		return outcome
	}

	// PATCH 한 번 — 결과를 SaveOutcome 으로 돌려준다.
	private suspend fun patch(
		record: WireRecord,
		row: Map<String, String>,
		items: List<InventoryItem>?,
	): SaveOutcome {
		// The body carries record.version, which the server uses for the version check behind the
		// conflict case.
		val body = patchBodyOf(record, row, items, newId)
		val outcome = client.request(
			method = "PATCH",
			path = "/inventory/records/${record.id}",
			body = serverClientJson.encodeToString(JsonObject.serializer(), body),
			decode = { serverClientJson.decodeFromString(RecordWriteResponse.serializer(), it) },
		)
		checked(outcome)
		// On success, apply merges the returned snapshot before Saved is reported.
		return when (outcome) {
			is ServerResult.Ok -> { apply(outcome.value); SaveOutcome.Saved }
			// 버전 불일치는 낙관 잠금 충돌이다 — 일반 실패가 아니다.
			is ServerResult.Err ->
				if (outcome.error.isVersionConflict()) {
					SaveOutcome.Conflict(CONFLICT_MESSAGE)
				} else {
					SaveOutcome.Failed(outcome.error.message)
				}
		}
	}

	// 응답의 기록·재고 스냅샷을 상태에 즉시 반영한다.
	private fun apply(response: RecordWriteResponse) {
		// Uses the same merge rule as sync; response.record is applied before response.records, so
		// a list entry with the same id wins. seq is not advanced, so a later sync may redeliver
		// these rows and they merge again by id.
		_state.update {
			val records = LinkedHashMap<String, WireRecord>().also { into ->
				it.records.forEach { row -> into[row.id] = row }
			}
			(listOfNotNull(response.record) + response.records).forEach { row ->
				if (row.deleted) records.remove(row.id) else records.put(row.id, row)
			}
			val stock = LinkedHashMap<String, WireStock>().also { into ->
				it.stock.forEach { row -> into[row.id] = row }
			}
			response.stock.forEach { row ->
				if (row.deleted) stock.remove(row.id) else stock.put(row.id, row)
			}
			it.copy(records = sortRecords(records.values), stock = sortStock(stock.values))
		}
	}

	fun clear() {
		// Drops snapshot, edits and row states together.
		_state.value = InventoryDeskState()
	}

	companion object {
		// /sync 한 응답의 행 수 한도.
		const val PAGE = 500
		// 한 번의 동기화가 받는 페이지 수 상한.
		const val MAX_PAGES = 200
		const val CONFLICT_MESSAGE = "다른 사람이 먼저 고쳤어요. 새로 불러온 뒤 다시 고쳐 주세요."

		// 열의 원래 값 — 모르는 열은 빈 문자열이다.
		fun originalOf(record: WireRecord, column: String): String = when (column) {
			"date" -> record.date.orEmpty()
			"amount" -> record.totalAmount?.toString().orEmpty()
			"category" -> record.category
			"memo" -> record.memo
			"items" -> record.itemsText.orEmpty()
			else -> ""
		}

		// 날짜 최신 순, 같은 날짜는 생성 시각 최신 순.
		fun sortRecords(records: Collection<WireRecord>): List<WireRecord> =
			records.sortedWith(compareByDescending<WireRecord> { it.date.orEmpty() }
				.thenByDescending { it.createdAt })

		// 카테고리 선언 순서, 같은 카테고리 안에서는 이름순(한국어 정렬). 모르는 카테고리는 뒤로 간다.
		fun sortStock(stock: Collection<WireStock>): List<WireStock> {
			// The collator and rank map are rebuilt on each call.
			val collator = Collator.getInstance(Locale.KOREAN)
			// Rank is the declaration index; unknown categories get 99 and fall behind known ones,
			// ordered by name among themselves.
			val rank = InventoryCategory.entries.withIndex().associate { it.value.name to it.index }
			return stock.sortedWith { a, b ->
				(rank[a.category] ?: 99).compareTo(rank[b.category] ?: 99)
					.let { if (it != 0) it else collator.compare(a.name, b.name) }
			}
		}

		// PATCH 본문 — 편집 값이 없는 필드는 기록의 값을 따른다. 비우거나 읽을 수 없는 날짜·금액은 null 로 보낸다.
		fun patchBodyOf(
			record: WireRecord,
			values: Map<String, String>,
			items: List<InventoryItem>?,
			newId: () -> String,
		): JsonObject {
			// An edited name that matches no category falls back to the record's category, then to
			// DEFAULT.
			val category = values["category"]
				?.let { name -> InventoryCategory.entries.firstOrNull { it.name == name } }
				?: InventoryCategory.entries.firstOrNull { it.name == record.category }
				?: InventoryCategory.DEFAULT
			// A blank or unparseable date edit sends null, clearing the date; only an absent edit
			// keeps record.date.
			val date = values["date"]?.takeIf { it.isNotBlank() }
				?.let { TableLogic.parseDate(it)?.toString() }
				?: record.date.takeIf { "date" !in values }
			// Same rule as date: "abc" or "" sends null, while no edit keeps totalAmount.
			val amount = values["amount"]?.takeIf { it.isNotBlank() }?.let { TableLogic.parseNumber(it) }
				?: record.totalAmount.takeIf { "amount" !in values }
			// Priority is explicit items, then an "items" edit, then the record's text.
			val itemsText = when {
				items != null -> ItemsText.format(items)
				"items" in values -> values.getValue("items")
				else -> record.itemsText
			}
			// Item lines are rebuilt from the chosen category and text, with ids drawn from newId.
			return InventoryWireMapping.patchBody(
				record.version,
				date,
				category.name,
				amount,
				values["memo"] ?: record.memo,
				itemsText,
				InventoryWireMapping.linesOf(category, itemsText, newId),
				true,
			)
		}
	}
}
