/*
 * Shared pieces of the desktop inventory screen. They cover the period filter, category names, the
 * column definitions of the record, stock and item-line tables, and the Excel export of the
 * visible tab. categoryLabels builds the code-to-name map, which recordColumns, stockColumns and
 * categoryChoice then read to show names. Record columns take their edit value from
 * InventoryDeskModel.originalOf. doExport reuses the same column lists, so on-screen text and
 * sheet content come from one definition.
 */
package com.velnerio.desktop.inventory

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.XCell
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.CellEditor
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.server.WireCategory
import com.velnerio.feature.inventory.server.WireRecord
import com.velnerio.feature.inventory.server.WireStock
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * One zone value shared by this module's date code.
 */
internal val Seoul: ZoneId = ZoneId.of("Asia/Seoul")

/** GET /inventory/trash 의 본문: 휴지통에 든 기록. */
@Serializable
data class TrashList(val items: List<WireRecord> = emptyList())

/** 입고일이 기간에 드는지 — 날짜 없는 기록은 '전체'에만 든다. */
fun inPeriod(day: LocalDate?, period: Period, today: LocalDate): Boolean = when (period) {
    // Only ALL includes records with no date.
    Period.ALL -> true
    // Compares the year as well as the month, so the same month of an earlier year does not count.
    Period.THIS_MONTH -> day != null && day.year == today.year && day.month == today.month
    // 1월의 '지난 달'은 지난해 12월이다.
    Period.LAST_MONTH -> day != null && day.year == today.minusMonths(1).year && day.month == today.minusMonths(1).month
    // Any day in the current calendar year, including future days.
    Period.THIS_YEAR -> day != null && day.year == today.year
}

/**
 * A record with no date gives null, which keeps it out of every period except ALL.
 */
internal fun dayOf(record: WireRecord): LocalDate? = record.date?.let { TableLogic.parseDate(it) }

/** 카테고리 코드 → 이름. 관리자가 바꾼 이름(동기화로 받은 것)이 앱의 기본 이름보다 앞선다. */
internal fun categoryLabels(categories: List<WireCategory>): Map<String, String> =
    InventoryCategory.entries.associate { it.name to it.label } +
        categories.filter { it.label.isNotBlank() }.associate { it.code to it.label }

/**
 * Offers all four app categories in declaration order, each with its name from labels or its
 * default. A code that only the server knows is not offered as a choice.
 */
internal fun categoryChoice(labels: Map<String, String>) =
    CellEditor.Choice(InventoryCategory.entries.map { it.name to (labels[it.name] ?: it.label) })

/** 카테고리 선언 순서 — 모르는 코드는 뒤로. */
private fun categoryRank(code: String): Int = InventoryCategory.fromStoredOrNull(code)?.ordinal ?: 99

/** 입고 기록 표의 열. 고치는 값(editValue)은 모델의 원래 값과 같아야 되돌려 적은 칸이 편집에서 빠진다. */
internal fun recordColumns(labels: Map<String, String>): List<TableColumn<WireRecord>> = listOf(
    TableColumn(RecordColumns.DATE, "입고일", 110.dp, text = { it.date.orEmpty() }, sortKey = { it.date },
        editor = CellEditor.Date(), editValue = { InventoryDeskModel.originalOf(it, RecordColumns.DATE) },
        excel = { r -> dayOf(r)?.let { XCell.Date(it) } ?: XCell.Empty }, excelWidth = 13),
    TableColumn(RecordColumns.CATEGORY, "카테고리", 100.dp, text = { labels[it.category] ?: it.category },
        sortKey = { categoryRank(it.category) }, editor = categoryChoice(labels),
        editValue = { InventoryDeskModel.originalOf(it, RecordColumns.CATEGORY) }, excelWidth = 10),
    TableColumn(RecordColumns.AMOUNT, "금액(원)", 110.dp, align = TextAlign.End,
        text = { r -> r.totalAmount?.let { KoreanFormat.number(it) }.orEmpty() }, sortKey = { it.totalAmount },
        editor = CellEditor.Number(), editValue = { InventoryDeskModel.originalOf(it, RecordColumns.AMOUNT) },
        excel = { r -> r.totalAmount?.let { XCell.Num(it, NumFormat.Integer) } ?: XCell.Empty }, excelWidth = 13),
    TableColumn(RecordColumns.ITEMS, "품목", 280.dp, text = { it.itemsText.orEmpty() }, editor = CellEditor.Text,
        editValue = { InventoryDeskModel.originalOf(it, RecordColumns.ITEMS) }, excelWidth = 40),
    TableColumn(RecordColumns.MEMO, "메모", 200.dp, text = { it.memo.replace('\n', ' ') }, editor = CellEditor.Text,
        editValue = { InventoryDeskModel.originalOf(it, RecordColumns.MEMO) }, excelWidth = 28),
    TableColumn("by", "작성", 90.dp, text = { it.createdByName.orEmpty() }, sortKey = { it.createdByName.orEmpty() }, excelWidth = 10),
)

/** 재고 현황 표의 열. */
internal fun stockColumns(labels: Map<String, String>): List<TableColumn<WireStock>> = listOf(
    TableColumn("category", "카테고리", 100.dp, text = { labels[it.category] ?: it.category }, sortKey = { categoryRank(it.category) }, excelWidth = 10),
    TableColumn("name", "품목", 260.dp, text = { it.name }, sortKey = { it.name }, excelWidth = 32),
    TableColumn("quantity", "수량", 90.dp, align = TextAlign.End, text = { KoreanFormat.number(it.quantity) },
        sortKey = { it.quantity }, excel = { XCell.Num(it.quantity, NumFormat.Integer) }, excelWidth = 10),
    TableColumn("unit", "단위", 70.dp, text = { it.unit }, excelWidth = 8),
)

/** 기록 상세의 품목 줄 표. 열 id 는 [LineColumns]. */
internal fun lineColumns(): List<TableColumn<InventoryItem>> = listOf(
    TableColumn(LineColumns.NAME, "품목", 200.dp, text = { it.name }, editor = CellEditor.Text),
    TableColumn(LineColumns.QTY, "수량", 70.dp, align = TextAlign.End, text = { it.qty.toString() }, editor = CellEditor.Number(allowEmpty = false)),
    TableColumn(LineColumns.UNIT, "단위", 70.dp, text = { it.unit }, editor = CellEditor.Text),
)

/** 보이는 탭(입고 기록 또는 재고 현황)을 엑셀로 내보낸다. 기록 시트 끝 줄은 건수와 금액 합계. */
internal fun doExport(
    context: FeatureContext,
    scope: CoroutineScope,
    visibleRecords: List<WireRecord>,
    export: ExcelExportState,
    tabState: MutableState<InventoryTab>,
    recordCols: List<TableColumn<WireRecord>>,
    periodState: MutableState<Period>,
    today: LocalDate,
    visibleStock: List<WireStock>,
    stockCols: List<TableColumn<WireStock>>,
) {
    // Without export permission the call does nothing and gives no message.
    if (!context.canExport) return
    // The visible tab picks the sheet; each branch uses only its own rows and columns.
    when (tabState.value) {
        // The export runs in a launched coroutine, so doExport returns before the file is written.
        InventoryTab.RECORDS -> scope.launch {
            // Records with no amount add 0 to the sum.
            val amountSum = visibleRecords.sumOf { it.totalAmount ?: 0L }
            // The file base and title are fixed per tab; the period and day go into the sheet
            // title instead.
            export.export(fileBase = "입고 기록", title = "입고 기록") {
                // The totals cells follow the order of recordColumns: the count sits under the
                // date column, an empty cell under category, and the sum under amount. Reordering
                // those columns means changing this list too.
                listOf(
                    TableLogic.toSheet(
                        name = "입고 기록",
                        title = "입고 기록 · ${periodState.value.label} · $today",
                        rows = visibleRecords,
                        columns = recordCols,
                        totalsRow = listOf(XCell.Text("합계 ${visibleRecords.size}건"), XCell.Empty, XCell.Num(amountSum, NumFormat.Integer)),
                    ),
                )
            }
        }
        // The stock sheet has no totals row.
        InventoryTab.STOCK -> scope.launch {
            // Its title carries only the day, since the stock tab has no period filter.
            export.export(fileBase = "재고 현황", title = "재고 현황") {
                // Stock rows come from the visibleStock list the caller passes.
                listOf(TableLogic.toSheet(name = "재고 현황", title = "재고 현황 · $today", rows = visibleStock, columns = stockCols))
            }
        }
        // The trash tab has nothing to export.
        InventoryTab.TRASH -> Unit
    }
}

// 기록 상세의 상태 읽기·쓰기.
internal fun recordDetailBase(base: MutableState<List<InventoryItem>>): List<InventoryItem> = base.value

/**
 * Returns the buffer the state holds at this moment; later writes to the state do not change the
 * returned value.
 */
internal fun recordDetailEdits(edits: MutableState<EditBuffer>): EditBuffer = edits.value

/**
 * Writes the text and the flag as one value, so anyone reading the state sees both change
 * together.
 */
internal fun setRecordDetailMessage(message: MutableState<Pair<String, Boolean>>, value: Pair<String, Boolean>) {
    message.value = value
}
