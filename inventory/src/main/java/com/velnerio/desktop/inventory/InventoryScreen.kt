/*
 * Shows the inventory screen: a records tab filtered by period, a stock tab and a trash tab, all
 * inside a drop target for files. Dropped or picked files go through one router, which sends the
 * first spreadsheet-type file to the import panel and otherwise sends every file to the AI scan
 * panel. While a panel is open it replaces the tabs until its close callback clears the panel
 * state. Tab, period, search, sort and selection live in this composable and are passed down. The
 * records list is filtered by period first and then searched and sorted for display, export and
 * keyboard shortcuts.
 */
package com.velnerio.desktop.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.DetailRow
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.ExportResultBanner
import com.velnerio.desktop.ui.FileDropBox
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.OpenDialog
import com.velnerio.desktop.ui.PickerButton
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SearchBox
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.server.WireRecord
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 엑셀·CSV로 가져오는 파일. 그 밖의 파일(사진·PDF)은 AI가 읽는다. */
private val SheetExtensions = setOf("xlsx", "xlsm", "xls", "csv", "tsv", "txt")

/**
 * 재고 화면: 입고 기록·재고 현황·휴지통 탭. 엑셀·CSV나 사진·PDF를 놓으면 가져오기·AI 읽기 패널이 표 자리에 열린다.
 */
@Composable
fun InventoryScreen(model: InventoryDeskModel, context: FeatureContext, intake: InventoryIntakeModels) {
    // The desk state carries records, stock, categories, the load status, the edit buffer, row
    // states and the refresh error.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Without inventory.write the drop box, the import button, editing and restore are all off.
    val canWrite = context.has("inventory.write")
    // Scanning needs the write permission as well as ai.scan, so a user with ai.scan alone cannot
    // scan.
    val canScan = canWrite && context.has("ai.scan")

    val tab = remember { mutableStateOf(InventoryTab.RECORDS) }
    val period = remember { mutableStateOf(Period.THIS_MONTH) }
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf<SortState?>(null) }
    val selection = remember { mutableStateOf<Set<Any>>(emptySet()) }
    // Null means the tabs are shown. IMPORT or SCAN makes that panel replace the whole tab area.
    val panel = remember { mutableStateOf<Intake?>(null) }
    val export = remember { ExcelExportState() }
    val searchFocus = remember { FocusRequester() }
    // Today's date is read again on every recomposition. It drives the period filter, the export
    // action and the shortcuts.
    val today = LocalDate.now(Seoul)

    // The label map is rebuilt only when the category list changes. The column sets depend on it,
    // so they follow along.
    val labels = remember(state.categories) { categoryLabels(state.categories) }
    val recordCols = remember(labels) { recordColumns(labels) }
    val stockCols = remember(labels) { stockColumns(labels) }
    // Filtering by period happens before search and sort, so the search only ever looks inside the
    // chosen period.
    val inRange = remember(state.records, period.value) { state.records.filter { inPeriod(dayOf(it), period.value, today) } }
    // This same list feeds the table, the totals line, export and the shortcuts, so all of them
    // see the same rows in the same order.
    val visibleRecords = remember(inRange, query.value, sort.value) { TableLogic.view(inRange, recordCols, query.value, sort.value) }
    // Stock has no period filter. It shares the search text and sort state with the records tab.
    val visibleStock = remember(state.stock, query.value, sort.value) { TableLogic.view(state.stock, stockCols, query.value, sort.value) }

    // 엑셀·CSV는 가져오기 패널로(지금 가진 기록 id를 기준으로 삼는다), 사진·PDF는 AI 읽기 패널로.
    val onFiles: (List<File>) -> Unit = { files ->
        val sheet = files.firstOrNull { it.extension.lowercase() in SheetExtensions }
        if (sheet != null && canWrite) {
            // The panel opens at once, so the user sees the import view while the file is still
            // being read.
            panel.value = Intake.IMPORT
            // The existing ids come from every loaded record, not just the current period. They
            // are set before the open is launched.
            intake.import.setExisting(state.records.map { it.id }.toSet())
            // Only the first sheet-type file is imported, and any other dropped files are ignored.
            // Dropping [a.jpg, b.csv] imports b.csv and never reads a.jpg.
            scope.launch { intake.import.open(sheet) }
        } else if (files.isNotEmpty() && canScan) {
            // This branch runs when no dropped file has a sheet extension. Every file is then sent
            // to the AI reader.
            panel.value = Intake.SCAN
            // If a spreadsheet arrives without write permission, neither branch runs, because
            // canScan also needs write.
            scope.launch { intake.scan.read(files) }
        }
    }

    // With write permission off, the drop box rejects drops. The tabs are still drawn as its
    // content.
    FileDropBox(
        hint = "엑셀·CSV는 가져오고, 사진·PDF는 AI가 읽어요",
        onFiles = onFiles,
        modifier = Modifier.fillMaxSize(),
        enabled = canWrite,
    ) {
        // The shortcut handler is rebuilt on each recomposition from the current visible lists, so
        // the shortcuts act on what is on screen.
        val keys = InventoryKeyShortcuts(
            scope, this, model, searchFocus, context, visibleRecords, export, tab, recordCols, period, today, visibleStock, stockCols,
        )
        // An open panel takes the place of the tabs, and its close callback clears the panel so
        // the tabs return.
        when (panel.value) {
            Intake.IMPORT -> ImportPanel(intake.import, context, scope, labels, onClose = { panel.value = null })
            Intake.SCAN -> ScanPanel(intake.scan, context, scope, labels, onClose = { panel.value = null })
            // Shortcuts are attached only to the tab view, so key presses inside a panel do not
            // reach them.
            null -> Column(
                modifier = Modifier.fillMaxSize().onPreviewKeyEvent(keys),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Switching tabs clears the selection and sort, because row ids and column
                    // keys differ from tab to tab.
                    ChipRow(InventoryTab.entries.map { it to it.label }, tab.value, onSelect = {
                        tab.value = it
                        selection.value = emptySet()
                        sort.value = null
                    })
                    Spacer(Modifier.weight(1f))
                    // The picker buttons reuse onFiles, so picked files follow the same routing as
                    // dropped ones. An empty pick does nothing.
                    if (canWrite) {
                        SecondaryButton("엑셀·CSV 가져오기", onClick = {
                            onFiles(OpenDialog.pick("가져올 엑셀·CSV 파일", "*.xlsx;*.xlsm;*.csv;*.tsv;*.txt"))
                        })
                    }
                    // A scan pick that contains no sheet-type file always lands in the AI branch,
                    // because canScan was checked to show this button.
                    if (canScan) {
                        SecondaryButton("사진·PDF로 추가 (AI)", onClick = {
                            onFiles(OpenDialog.pick("AI가 읽을 사진·PDF", "*.jpg;*.jpeg;*.png;*.webp;*.pdf", multiple = true))
                        })
                    }
                }
                // The period chips belong to the records tab. The search box and export button are
                // shared by the other tabs.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (tab.value == InventoryTab.RECORDS) {
                        // The period only affects the records list. Stock and trash ignore it.
                        ChipRow(Period.entries.map { it to it.label }, period.value, onSelect = { period.value = it })
                    }
                    Spacer(Modifier.weight(1f))
                    // The search text carries over between tabs, and the trash tab also uses it as
                    // a filter.
                    SearchBox(query.value, { query.value = it }, placeholder = "검색 (Ctrl+F): 품목·메모", focusRequester = searchFocus)
                    // Export is hidden on the trash tab and disabled while an export is being
                    // built.
                    if (context.canExport && tab.value != InventoryTab.TRASH) {
                        SecondaryButton(
                            if (export.busy) "만드는 중…" else "엑셀로 내보내기 (Ctrl+E)",
                            onClick = InventoryExportAction(context, scope, visibleRecords, export, tab, recordCols, period, today, visibleStock, stockCols),
                            enabled = !export.busy,
                        )
                    }
                }
                // A failed refresh shows as a warning above the data that is already loaded; it
                // does not replace that data.
                state.refreshError?.let { Banner("새 내용을 받지 못했어요: $it", Tone.Warning) }
                // The banner reads the shared export state, which reports the result of the last
                // export.
                ExportResultBanner(export)
                // The launch is wrapped so the lambda returns Unit, which matches the retry
                // callback's type.
                val retry = { scope.launch { InventorySyncAction(model)() }; Unit }
                // The records and stock tabs share the same load status, and both retry through
                // the sync action.
                when (tab.value) {
                    InventoryTab.RECORDS -> LoadGate(state.load, onRetry = retry) {
                        RecordsTab(model, state, context, scope, canWrite, labels, visibleRecords, recordCols, selection, sort)
                    }
                    InventoryTab.STOCK -> LoadGate(state.load, onRetry = retry) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The count is of visible stock kinds, taken after search.
                            Text("${visibleStock.size}종", color = FlexColors.Grey700, style = MaterialTheme.typography.titleSmall)
                            FlexDataTable(
                                items = visibleStock, columns = stockCols, rowKey = { it.id },
                                selection = selection.value, onSelectionChange = { selection.value = it },
                                tableId = "inventory-stock", prefs = context.prefs, modifier = Modifier.fillMaxSize(),
                                emptyText = if (state.stock.isEmpty()) "아직 재고가 없어요." else "조건에 맞는 재고가 없어요.",
                                sort = sort.value, onSortChange = { sort.value = it },
                            )
                        }
                    }
                    // The trash tab gets the raw query string and does its own filtering.
                    InventoryTab.TRASH -> TrashTab(intake, context, scope, canWrite, labels, query.value)
                }
            }
        }
    }
}

/**
 * Shows the records table with the edit toolbar above it. When exactly one record is selected, its
 * detail pane appears on the right.
 */
@Composable
private fun RecordsTab(
    model: InventoryDeskModel,
    state: InventoryDeskState,
    context: FeatureContext,
    scope: CoroutineScope,
    canWrite: Boolean,
    labels: Map<String, String>,
    visible: List<WireRecord>,
    columns: List<com.velnerio.desktop.ui.table.TableColumn<WireRecord>>,
    selection: MutableState<Set<Any>>,
    sort: MutableState<SortState?>,
) {
    // The detail pane appears only when exactly one row is selected. The lookup searches all
    // loaded records, not just the visible ones.
    val picked = if (selection.value.size == 1) state.records.firstOrNull { it.id == selection.value.first() } else null
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 보이는 기록의 건수·금액 합계.
        Text(
            "${visible.size}건 · ${KoreanFormat.won(visible.sumOf { it.totalAmount ?: 0L })}",
            color = FlexColors.Grey700, style = MaterialTheme.typography.titleSmall,
        )
        // The whole edit toolbar is hidden for read-only users. The table below is also disabled
        // for them.
        if (canWrite) {
            // pending counts edited rows, not edited cells, so three changed cells in one row
            // count as 1.
            val pending = state.edits.rowKeys.size
            // Any invalid edit keeps Save disabled and turns the status text red.
            val invalid = state.edits.invalid(columns).size
            // Conflict and Failed rows together give the count shown on the reload link.
            val errors = state.rowStates.values.count { it is RowState.Conflict || it is RowState.Failed }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (pending == 0) "칸을 두 번 눌러 고치고, 저장(Ctrl+S)을 눌러요."
                    else listOfNotNull("고친 줄 ${pending}개", "맞지 않는 값 ${invalid}개".takeIf { invalid > 0 }).joinToString(" · "),
                    Modifier.weight(1f),
                    color = if (invalid > 0) FlexColors.Red600 else FlexColors.Grey700,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only String ids are taken from the selection, and other key types are skipped.
                // The bulk category change appears only for two or more rows.
                val ids = selection.value.filterIsInstance<String>()
                if (ids.size > 1) {
                    PickerButton(
                        "고른 ${ids.size}줄 카테고리 바꾸기",
                        InventoryCategory.entries.map { it.name to (labels[it.name] ?: it.label) },
                        onPick = { code -> model.bulkSet(ids, RecordColumns.CATEGORY, code) },
                    )
                }
                // The reload link appears only when at least one row failed or hit a conflict.
                if (errors > 0) {
                    LinkButton("저장 못 한 ${errors}줄 버리고 새로 불러오기", onClick = {
                        scope.launch { InventoryReloadConflictsAction(model)() }
                    })
                }
                // Discard needs pending edits and is blocked during a save.
                SecondaryButton("모두 취소", onClick = InventoryDiscardAction(model), enabled = pending > 0 && !state.saving)
                // Save also needs zero invalid cells, which matches the red warning in the status
                // text.
                PrimaryButton(
                    if (state.saving) "저장하는 중" else "저장",
                    onClick = { scope.launch { InventorySaveFromMenuAction(model)() } },
                    enabled = pending > 0 && invalid == 0 && !state.saving,
                    loading = state.saving,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The cell-edit callback is remembered per model, so the table does not get a new
            // callback on each recomposition.
            FlexDataTable(
                items = visible, columns = columns, rowKey = { it.id },
                selection = selection.value, onSelectionChange = { selection.value = it },
                tableId = "inventory-records", prefs = context.prefs, modifier = Modifier.weight(1f).fillMaxHeight(),
                emptyText = if (state.records.isEmpty()) "아직 입고 기록이 없어요." else "조건에 맞는 기록이 없어요.",
                sort = sort.value, onSortChange = { sort.value = it },
                edits = state.edits, enabled = canWrite && !state.saving,
                onCellEdit = remember(model) { InventoryEditAction(model) },
                rowState = { state.rowStates[it.id] ?: RowState.Normal },
            )
            // The detail pane has a fixed width of 440dp, and the table takes the remaining width.
            if (picked != null) {
                RecordDetail(picked, model, context, scope, canWrite, labels, Modifier.width(440.dp).fillMaxHeight())
            }
        }
    }
}

/** 기록 하나의 상세와 품목 줄 표. 줄을 고쳐 저장하면 그 행의 다른 편집도 함께 저장된다. */
@Composable
private fun RecordDetail(
    record: WireRecord,
    model: InventoryDeskModel,
    context: FeatureContext,
    scope: CoroutineScope,
    canWrite: Boolean,
    labels: Map<String, String>,
    modifier: Modifier,
) {
    // 저장으로 기록의 버전이 바뀌면 새 품목 글에서 다시 시작한다.
    val base = remember(record.id, record.version) { mutableStateOf(ItemsText.parse(record.itemsText)) }
    // The line edit buffer is local to this pane, separate from the desk model's edits. It resets
    // whenever the record or its version changes.
    val edits = remember(record.id, record.version) { mutableStateOf(EditBuffer()) }
    // The message is keyed only by the record id, so a save that bumps the version keeps its
    // result message while the lines reset.
    val message = remember(record.id) { mutableStateOf("" to false) }
    // The line selection survives version changes but is cleared when a different record is shown.
    val lineSelection = remember(record.id) { mutableStateOf<Set<Any>>(emptySet()) }
    val lineCols = remember { lineColumns() }
    // The card scrolls as a whole, and the line table inside it has a fixed height of 220dp.
    FlexCard(modifier, padding = 16) { Column(Modifier.verticalScroll(rememberScrollState())) {
        // A missing date shows "날짜 없음". An unknown category code is shown as it is.
        Text(
            "${record.date ?: "날짜 없음"} · ${labels[record.category] ?: record.category}",
            color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        DetailRow("금액", KoreanFormat.won(record.totalAmount))
        DetailRow("메모", record.memo)
        DetailRow("작성", record.createdByName.orEmpty())
        // The detail only says whether a photo id is present.
        DetailRow("사진", if (record.photoId != null) "있음" else "없음")
        Spacer(Modifier.height(12.dp))
        Text("품목", color = FlexColors.Grey900, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        // Line cell edits update only the local buffer. Nothing reaches the model until "save
        // items".
        FlexDataTable(
            items = base.value, columns = lineCols, rowKey = { it.id },
            selection = lineSelection.value, onSelectionChange = { lineSelection.value = it },
            tableId = "inventory-lines", prefs = context.prefs, modifier = Modifier.fillMaxWidth().height(220.dp),
            emptyText = "품목이 없어요.", edits = edits.value, enabled = canWrite,
            onCellEdit = { cell, value, original -> edits.value = edits.value.set(cell, value, original) },
        )
        if (canWrite) {
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A new line gets a random UUID as its id and empty text, and it appears only in
                // the local list until it is saved.
                SecondaryButton("줄 추가", onClick = { base.value = base.value + InventoryItem(UUID.randomUUID().toString(), "") })
                // Removed lines are filtered out of the local list, and the line selection is
                // cleared afterwards.
                SecondaryButton("고른 줄 빼기", onClick = {
                    base.value = base.value.filter { it.id !in lineSelection.value }
                    lineSelection.value = emptySet()
                }, enabled = lineSelection.value.isNotEmpty())
                // The line list, the edit buffer and the message holder are all passed to
                // SaveRecordsTask along with the save action bound to this record.
                PrimaryButton("품목 저장", onClick = {
                    scope.launch { SaveRecordsTask(SaveItemsAction(model, record), base, edits, message) }
                })
            }
        }
        // The message is a pair of text and an error flag. Empty text hides the banner, and a true
        // flag shows it as an error.
        if (message.value.first.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Banner(message.value.first, if (message.value.second) Tone.Error else Tone.Info)
        }
    } }
}

/** 휴지통: 탭을 열 때 불러오고, 고른 기록을 되살린다. */
@Composable
private fun TrashTab(
    intake: InventoryIntakeModels,
    context: FeatureContext,
    scope: CoroutineScope,
    canWrite: Boolean,
    labels: Map<String, String>,
    query: String,
) {
    // The trash has its own state flow, with its own item list, load status and row states.
    val trash by intake.trash.state.collectAsState()
    val selection = remember { mutableStateOf<Set<Any>>(emptySet()) }
    // The columns are the record columns with every editor removed, so trash cells cannot be
    // edited.
    val columns = remember(labels) { recordColumns(labels).map { it.copy(editor = null) } }
    // The load runs each time this tab enters the composition. Leaving the tab disposes it, so
    // coming back loads again.
    LaunchedEffect(intake) { InventoryTrashLoadAction(intake)() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "휴지통 ${trash.items.size}건 · 되살리면 입고 기록으로 돌아가요.",
                Modifier.weight(1f), color = FlexColors.Grey700, style = MaterialTheme.typography.titleSmall,
            )
            // Restoring is only offered to users with write permission, and it needs at least one
            // selected row.
            if (canWrite) {
                PrimaryButton("고른 기록 되살리기", onClick = {
                    scope.launch { restoreSelectedTrash(intake.trash, selection) }
                }, enabled = selection.value.isNotEmpty())
            }
        }
        // Retry calls the trash loader directly instead of the launch-time action.
        LoadGate(trash.load, onRetry = { scope.launch { loadTrashModel(intake.trash) } }) {
            // Trash rows are filtered by the shared query but never sorted, and the table stays
            // disabled.
            FlexDataTable(
                items = TableLogic.view(trash.items, columns, query, null), columns = columns, rowKey = { it.id },
                selection = selection.value, onSelectionChange = { selection.value = it },
                tableId = "inventory-trash", prefs = context.prefs, modifier = Modifier.fillMaxSize(),
                emptyText = "휴지통이 비어 있어요.", enabled = false,
                rowState = { trash.rowStates[it.id] ?: RowState.Normal },
            )
        }
    }
}
