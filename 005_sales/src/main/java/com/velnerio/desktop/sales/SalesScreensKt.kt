package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.ExportResultBanner
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.SearchBox
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import kotlinx.coroutines.CoroutineScope

/** Loads one member's details and shows them in a card. */
@Composable
internal fun MemberDetailPanel(
    memberId: String, context: FeatureContext,
    modifier: Modifier,
) {
    // Remembered without keys, so one loader is kept for the life of this composable; a later
    // change to context.client or context.checked does not replace it.
    val loader = remember {
        MemberDetailLoader(context.client, context.checked)
    }
    // remember(memberId) so switching to a different member starts with
    // empty detail and error state.
    val detail = remember(memberId) { mutableStateOf<MemberDetail?>(null) }
    val error = remember(memberId) { mutableStateOf<String?>(null) }

    // Re-load each time the selected member changes and on every refresh tick.
    val refreshTick by context.refreshTick.collectAsState()
    LaunchedEffect(memberId, refreshTick) {
        // Permissions are read again on every load, so a refresh picks up changed grants. Lesson
        // data is requested with either lesson.read or lesson.manage.all.
        val (loaded, loadError) = loader.load(
            memberId,
            context.has("contract.read"),
            context.has("lesson.read") || context.has("lesson.manage.all"),
        )
        // Both holders are overwritten on each load, so a later result replaces an earlier error
        // instead of leaving it set.
        detail.value = loaded
        error.value = loadError
    }

    FlexCard(modifier, 16) {
        // An error takes precedence over any loaded detail. The spinner shows only while there is
        // neither an error nor a detail.
        if (error.value != null) {
            Box(Modifier.fillMaxWidth()) { Text(error.value!!, color = MaterialTheme.colorScheme.error) }
        } else if (detail.value == null) {
            Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = FlexColors.Blue500) }
        } else {
            // The state holders themselves are passed, not their values, so the content can update
            // detail and error.
            MemberDetailPane(detail.value, error.value)
        }
    }
}

// ── Contracts screen ───────────────────────────────────────


// Small read/write helpers for the state holders of the ContractsScreen composable.
private fun readContractsState(s: State<ListState<DeskContract>>) = s.value
private fun readScanning(v: MutableState<Boolean>) = v.value
private fun writeScanning(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }
internal fun isPdfBusy(v: MutableState<Boolean>) = v.value
internal fun setPdfBusy(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }
private fun readPdfMessage(v: MutableState<PdfMessage?>) = v.value
internal fun setPdfMessage(v: MutableState<PdfMessage?>, nv: PdfMessage?) { v.value = nv }
internal fun queryText(v: MutableState<String>) = v.value
private fun writeQuery(v: MutableState<String>, nv: String) { v.value = nv }
internal fun currentPeriod(v: MutableState<ContractPeriod>) = v.value
private fun writePeriod(v: MutableState<ContractPeriod>, nv: ContractPeriod) { v.value = nv }
internal fun methodText(v: MutableState<String?>) = v.value
private fun writeMethod(v: MutableState<String?>, nv: String?) { v.value = nv }
private fun readSort(v: MutableState<SortState?>) = v.value
private fun writeSort(v: MutableState<SortState?>, nv: SortState?) { v.value = nv }
private fun readSelection(v: MutableState<Set<Any>>) = v.value
private fun writeSelection(v: MutableState<Set<Any>>, nv: Set<Any>) { v.value = nv }
private fun readWide(v: MutableState<Boolean>) = v.value
private fun writeWide(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }

// Toolbar (pro chips, count, search, export), status banners, then the member
// table with a detail panel beside it.
@Composable
internal fun membersScreenContent(
    context: FeatureContext,
    scope: CoroutineScope,
    export: ExcelExportState,
    visible: List<DeskMember>,
    columns: List<TableColumn<DeskMember>>,
    searchFocus: FocusRequester,
    pros: List<ProRef>,
    proFilter: MutableState<String?>,
    query: MutableState<String>,
    state: State<ListState<DeskMember>>,
    selection: MutableState<Set<Any>>,
    sort: MutableState<SortState?>,
) {
    // The handler is rebuilt when the visible list or columns change, so Ctrl+E exports the rows
    // currently shown.
    val onKey = remember(context, scope, export, visible, columns) {
        membersKeyHandler(searchFocus, context, scope, export, visible, columns)
    }
    Column(
        Modifier.fillMaxSize().onPreviewKeyEvent(onKey),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pro chips appear only when there is more than one pro. The leading null option
            // clears the filter.
            if (pros.size > 1) {
                ChipRow(
                    items = listOf<Pair<String?, String>>(null to "모든 프로") + pros.map { it.id to it.name },
                    selected = proFilter.value,
                    onSelect = remember { { id: String? -> proFilter.value = id } },
                )
            }
            // The weighted spacer pushes the count, search box and export button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            Text(
                "${visible.size}명",
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.titleSmall,
            )
            SearchBox(
                value = query.value,
                onValueChange = remember { { q: String -> query.value = q } },
                placeholder = "검색 (Ctrl+F): 이름·번호",
                focusRequester = searchFocus,
            )
            if (context.canExport) {
                SecondaryButton(
                    if (export.busy) "만드는 중…" else "엑셀로 내보내기 (Ctrl+E)",
                    onClick = remember(context, scope, export, visible, columns) {
                        membersExportAction(context, scope, export, visible, columns)
                    },
                    enabled = !export.busy,
                )
            }
        }
        state.value.refreshError?.let { err ->
            Banner("새 내용을 받지 못했어요: $err", tone = Tone.Warning)
        }
        ExportResultBanner(export)
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With multiSelect off, selection holds at most one key, which drives the detail
            // panel.
            FlexDataTable(
                items = visible,
                columns = columns,
                rowKey = remember { { m: DeskMember -> membersScreenRowKey(m) } },
                selection = selection.value,
                onSelectionChange = remember { { keys: Set<Any> -> selection.value = keys } },
                tableId = "members",
                prefs = context.prefs,
                sort = sort.value,
                onSortChange = remember { { next: SortState -> sort.value = next } },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                multiSelect = false,
                emptyText = if (state.value.items.isEmpty()) "아직 회원이 없어요." else "조건에 맞는 회원이 없어요.",
            )
            // The detail panel opens only when exactly one member is selected.
            val single = selection.value.singleOrNull() as? String
            if (single != null) {
                MemberDetailPanel(
                    memberId = single,
                    context = context,
                    modifier = Modifier.width(440.dp).fillMaxHeight(),
                )
            }
        }
    }
}

/**
 * Row keys are member ids. Selection holds these keys, which is why a single selected key can be
 * cast to String for the detail panel.
 */
private fun membersScreenRowKey(m: DeskMember): String = m.id
