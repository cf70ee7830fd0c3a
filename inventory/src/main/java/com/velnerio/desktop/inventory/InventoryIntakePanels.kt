/*
 * Renders the two intake panels that take the place of the inventory tables: one for spreadsheet
 * and CSV import, and one for photos and PDFs read by AI. Each panel collects its model's state
 * flow and builds table columns whose status text looks up the rechecked copy of a row by id.
 * Every user action (sheet, column mapping, fallback category, cell edit, removal, close, save) is
 * sent back to the model. Both tables show the unchanged base rows with the model's edit buffer
 * laid over them, and both stop editing while a save runs.
 */
package com.velnerio.desktop.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.OpenDialog
import com.velnerio.desktop.ui.PickerButton
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.CellEditor
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.feature.inventory.model.InventoryCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 읽은 칸 이름 — 확인할 칸·문제 안내에 쓴다. */
private val FieldNames = mapOf("date" to "날짜", "category" to "카테고리", "amount" to "금액", "items" to "품목", "memo" to "메모")

/**
 * 엑셀·CSV 가져오기: 시트·열 연결·기본 카테고리를 고르고, 읽은 줄을 표에서 고친 뒤 새 줄만 저장한다.
 * 표는 읽은 그대로의 줄에 편집을 겹쳐 보이고, 상태 칸은 편집을 반영해 다시 검사한 줄을 읽는다.
 */
@Composable
internal fun ImportPanel(
    model: InventoryImportModel,
    context: FeatureContext,
    scope: CoroutineScope,
    labels: Map<String, String>,
    onClose: () -> Unit,
) {
    // The whole panel recomposes from this one state snapshot, so every button and banner below
    // reads the same moment of the import model.
    val s by model.state.collectAsState()
    // Row selection is local to the panel and survives recomposition. It is not used by any import
    // action here, so it only drives the table's highlight.
    val selection = remember { mutableStateOf<Set<Any>>(emptySet()) }
    // These are the checked rows, which already include the user's edits. The table's items come
    // from s.baseRows, so the two lists are joined by id.
    val rows = s.rows
    // When two checked rows share an id, associateBy keeps the last one, so the status column
    // shows that one.
    val checked = rows.associateBy { it.id }
    // The column list is rebuilt only when labels, the checked-row map or the existing-id set
    // change. The map is compared by content, so an unchanged recheck does not rebuild the
    // columns.
    val columns = remember(labels, checked, s.existing) {
        // Takes a base row handed in by the table and finds its checked copy. It falls back to the
        // base row when the checked list has no row with that id.
        fun now(r: ImportRow) = checked[r.id] ?: r
        listOf(
            TableColumn<ImportRow>("row", "행", 50.dp, align = TextAlign.End, text = { it.rowNumber.toString() }),
            TableColumn("state", "확인", 240.dp, text = { r ->
                val row = now(r)
                when {
                    // The existing-id test comes before validity, so a duplicate of an existing
                    // record shows this note even when it also has field problems.
                    row.id in s.existing -> "이미 있는 기록이에요"
                    // A valid new row shows an empty status cell. An invalid one lists each
                    // problem as "label: reason", so two bad fields read "label: reason · label:
                    // reason".
                    row.valid -> ""
                    else -> row.problems.entries.joinToString(" · ") { (f, why) -> "${f.label}: $why" }
                }
            }),
            TableColumn(ImportField.DATE.name, ImportField.DATE.label, 110.dp, text = { it.dateText }, editor = CellEditor.Text),
            TableColumn(ImportField.CATEGORY.name, ImportField.CATEGORY.label, 100.dp,
                text = { r -> r.category?.let { labels[it.name] ?: it.label } ?: r.categoryText },
                editor = categoryChoice(labels), editValue = { r -> r.category?.name ?: r.categoryText }),
            TableColumn(ImportField.AMOUNT.name, ImportField.AMOUNT.label, 110.dp, align = TextAlign.End, text = { it.amountText }, editor = CellEditor.Text),
            TableColumn(ImportField.ITEMS.name, ImportField.ITEMS.label, 260.dp, text = { it.items }, editor = CellEditor.Text),
            TableColumn(ImportField.MEMO.name, ImportField.MEMO.label, 180.dp, text = { it.memo }, editor = CellEditor.Text),
        )
    }
    // Children are laid out top to bottom: title bar, notices, pickers, the count line and then
    // the table, which fills the remaining space.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "엑셀·CSV 가져오기" + (s.file?.let { " · ${it.fileName}" } ?: ""),
                Modifier.weight(1f), color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium,
            )
            // The model is closed before onClose hides the panel. The button stays disabled during
            // a save so the panel cannot vanish mid-save.
            SecondaryButton("닫기", onClick = { model.close(); onClose() }, enabled = !s.saving)
            // Save is enabled only after a file has been opened. The save runs in the caller's
            // scope, so it is not tied to this composable's own lifetime.
            PrimaryButton(
                if (s.saving) "저장하는 중" else "새 줄 저장",
                onClick = { scope.launch { saveImportModel(model) } },
                enabled = !s.saving && s.file != null,
                loading = s.saving,
            )
        }
        // This note appears while the file is being read. It does not hide the banners below it.
        if (s.reading) Text("파일을 읽고 있어요…", color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
        // Errors and the summary each get their own banner and can show at the same time.
        s.error?.let { Banner(it, Tone.Error) }
        s.summary?.let { Banner(it, Tone.Info) }
        // Before a file is opened, the panel stops here and shows only the title bar and the
        // notices.
        val file = s.file ?: return@Column
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Sheet chips appear only for workbooks with two or more sheets. The chip key is the
            // sheet's index, which is handed to selectSheet.
            if (file.sheets.size > 1) {
                ChipRow(file.sheets.mapIndexed { i, sheet -> i to sheet.name }, s.sheetIndex, onSelect = { model.selectSheet(it) })
            }
            // The picker's first option is null ("not chosen"). The other options are every
            // category with its override label, falling back to the category's built-in label.
            PickerButton(
                "카테고리 없는 줄: " + (s.fallbackCategory?.let { labels[it.name] ?: it.label } ?: "고르지 않음"),
                listOf<Pair<InventoryCategory?, String>>(null to "고르지 않음") +
                    InventoryCategory.entries.map { it to (labels[it.name] ?: it.label) },
                onPick = { model.setFallbackCategory(it) },
            )
        }
        // 열 연결: 필드마다 시트의 어느 열을 읽을지. 한 열은 한 필드만 가진다.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A blank header is replaced by its 1-based position, so a blank third column is
            // offered as "3번째 열".
            val headers = s.headers.mapIndexed { i, h -> i to h.ifBlank { "${i + 1}번째 열" } }
            // Each import field gets its own picker. The button shows the mapped header, or "없음"
            // when the field is unmapped or its index is past the end of the header list.
            ImportField.entries.forEach { f ->
                PickerButton(
                    "${f.label}: " + (s.mapping[f]?.let { col -> headers.getOrNull(col)?.second } ?: "없음"),
                    listOf<Pair<Int?, String>>(null to "없음") + headers,
                    onPick = { model.setColumn(f, it) },
                )
            }
        }
        // A row counts as new only if it is valid, its id is not already a record, and it has not
        // been marked Saved. Example: 10 rows with 2 invalid, 1 existing and 1 saved give 6.
        val fresh = rows.count { it.valid && it.id !in s.existing && s.rowStates[it.id] != RowState.Saved }
        // headerIndex is 0-based, so the message adds 1. The "to fix" count is simply the invalid
        // rows, whatever their other flags.
        Text(
            "${s.headerIndex + 1}번째 줄을 제목으로 읽었어요 · ${rows.size}줄 중 저장할 새 줄 ${fresh}줄 · 고칠 줄 ${rows.count { !it.valid }}줄",
            color = FlexColors.Grey700, style = MaterialTheme.typography.bodyMedium,
        )
        // The model applies edits through model.edit, and the table draws the pending values from
        // s.edits. A row with no entry in rowStates is drawn as Normal.
        FlexDataTable(
            items = s.baseRows, columns = columns, rowKey = { it.id },
            selection = selection.value, onSelectionChange = { selection.value = it },
            tableId = "inventory-import", prefs = context.prefs, modifier = Modifier.fillMaxSize(),
            emptyText = "읽은 줄이 없어요. 열 연결을 확인해 주세요.",
            edits = s.edits, enabled = !s.saving,
            onCellEdit = { cell, value, original -> model.edit(cell, value, original) },
            rowState = { s.rowStates[it.id] ?: RowState.Normal },
        )
    }
}

/**
 * 사진·PDF를 AI가 읽은 결과: 확인할 칸을 보고 고치고, 필요 없는 줄을 빼고 저장한다.
 * 표는 읽은 그대로의 줄에 편집을 겹쳐 보이고, 확인 칸은 편집을 반영한 줄을 읽는다.
 */
@Composable
internal fun ScanPanel(
    model: InventoryScanModel,
    context: FeatureContext,
    scope: CoroutineScope,
    labels: Map<String, String>,
    onClose: () -> Unit,
) {
    // The scan model's state holds the original drafts and the rechecked rows, and it also carries
    // the busy, saving and progress flags.
    val s by model.state.collectAsState()
    // This selection feeds the "remove selected rows" button and is cleared after each removal.
    val selection = remember { mutableStateOf<Set<Any>>(emptySet()) }
    // The rechecked rows are keyed by id so the check column can find a draft's current version.
    val shown = s.rows.associateBy { it.id }
    // The check column also calls model.problemsOf, but the model is not a remember key; only
    // labels and the row map rebuild the columns.
    val columns = remember(labels, shown) {
        listOf(
            TableColumn<ScanDraft>("photo", "사진", 140.dp, text = { it.imageLabel }),
            TableColumn("check", "확인", 260.dp, text = { d ->
                val row = shown[d.id] ?: d
                val review = row.needsReview.mapNotNull { FieldNames[it] }.takeIf { it.isNotEmpty() }?.let { "AI가 확실하지 않아요: ${it.joinToString("·")}" }
                (listOfNotNull(review) + model.problemsOf(row).values).joinToString(" · ")
            }),
            TableColumn("date", "입고일", 110.dp, text = { it.date }, editor = CellEditor.Text),
            TableColumn("category", "카테고리", 100.dp, text = { labels[it.category] ?: it.category }, editor = categoryChoice(labels), editValue = { it.category }),
            TableColumn("amount", "금액(원)", 110.dp, align = TextAlign.End, text = { it.amount }, editor = CellEditor.Text),
            TableColumn("items", "품목", 260.dp, text = { it.items }, editor = CellEditor.Text),
            TableColumn("memo", "메모", 200.dp, text = { it.memo }, editor = CellEditor.Text),
        )
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("사진·PDF로 추가 (AI)", Modifier.weight(1f), color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium)
            // The new files go straight to model.read. If the dialog returns nothing, no read is
            // launched.
            SecondaryButton("사진 더 넣기", onClick = {
                val files = OpenDialog.pick("AI가 읽을 사진·PDF", "*.jpg;*.jpeg;*.png;*.webp;*.pdf", multiple = true)
                if (files.isNotEmpty()) scope.launch { model.read(files) }
            }, enabled = !s.busy && !s.saving)
            // The model removes the selected ids, and then the local selection is cleared so it
            // does not point at rows that are gone.
            SecondaryButton("고른 줄 빼기", onClick = {
                model.remove(selection.value)
                selection.value = emptySet()
            }, enabled = selection.value.isNotEmpty() && !s.saving)
            // Unlike the import panel, closing is also blocked while files are still being read.
            SecondaryButton("닫기", onClick = { model.close(); onClose() }, enabled = !s.busy && !s.saving)
            // Save needs at least one draft and no read or save in progress.
            PrimaryButton(
                if (s.saving) "저장하는 중" else "저장",
                onClick = { scope.launch { saveScanModel(model) } },
                enabled = !s.busy && !s.saving && s.drafts.isNotEmpty(),
                loading = s.saving,
            )
        }
        // The spinner row shows only while the model reports progress text, and that text is shown
        // beside it.
        s.progress?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = FlexColors.Blue500, strokeWidth = 2.dp)
                Text(it, color = FlexColors.Grey700, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // This warning follows the model's keyMissing flag, which the text ties to pictures left
        // unread.
        if (s.keyMissing) Banner("AI 키가 없어서 남은 사진은 읽지 않았어요. 관리자가 AI 키를 넣은 뒤 다시 해 주세요.", Tone.Warning)
        // Each problem message goes on its own line inside a single warning banner.
        if (s.problems.isNotEmpty()) Banner(s.problems.joinToString("\n"), Tone.Warning)
        s.summary?.let { Banner(it, Tone.Info) }
        Text(
            "확인 칸에 적힌 것을 보고 고쳐 주세요. 고친 칸은 확인 표시가 사라지고, 문제가 남은 줄은 저장하지 않아요.",
            color = FlexColors.Grey600, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.size(2.dp))
        // The table's items are the original drafts, and edits are laid over them. While a read is
        // in progress the empty text says reading instead of "no rows".
        FlexDataTable(
            items = s.drafts, columns = columns, rowKey = { it.id },
            selection = selection.value, onSelectionChange = { selection.value = it },
            tableId = "inventory-scan", prefs = context.prefs, modifier = Modifier.fillMaxSize(),
            emptyText = if (s.busy) "읽고 있어요…" else "읽은 줄이 없어요.",
            edits = s.edits, enabled = !s.saving,
            onCellEdit = { cell, value, original -> model.edit(cell, value, original) },
            rowState = { s.rowStates[it.id] ?: RowState.Normal },
        )
    }
}
