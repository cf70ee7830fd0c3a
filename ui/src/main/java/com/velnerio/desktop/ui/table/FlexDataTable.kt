/*
 * Renders an editable, keyboard-driven data table for Compose Desktop. It has a header of
 * sortable, resizable columns, a lazily built body of rows and an optional window-wide paste
 * preview. FlexDataTable holds the UI state: the cursor's row key and column, the selection
 * anchor, the cell being edited, the pending paste plan and, when no onSortChange is given, its
 * own sort. It hands that state to the header, row and cell composables. One key handler on the
 * focused table moves the cursor through moveCursor, starts edits through startEdit, or copies and
 * pastes via the system clipboard. It steps aside while a cell editor or the paste preview is
 * open.
 */
package com.velnerio.desktop.ui.table

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.FlexShapeTokens
import com.velnerio.desktop.ui.PastePreview
import com.velnerio.desktop.ui.feature.TablePrefs
import com.velnerio.desktop.ui.withTabularNumbers
import java.awt.Cursor
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch

/** Height of one body row and of the header. */
internal val RowHeight = 36.dp

/**
 * 데이터 표: 머리글(누르면 정렬, 오른쪽 끝을 끌면 폭 조절 — 폭은 [TablePrefs]에 [tableId]로 남는다),
 * 행 선택(클릭/Ctrl/Shift, 방향키·Home/End·Page 키), 칸 고치기(Enter·F2·두 번 클릭),
 * Ctrl+C(고른 행을 TSV로 복사), Ctrl+V(붙여 넣기 미리 보기 뒤 [onCellEdit]로 적용).
 *
 * [items]는 받은 순서대로 보인다. [onSortChange]가 없으면 표가 정렬 상태를 스스로 갖고 직접 정렬한다.
 * [onCellEdit]는 (칸, 새 값, 원래 값) 순서로 부른다 — [EditBuffer.set]과 같다.
 */
@Composable
fun <T> FlexDataTable(
    items: List<T>,
    columns: List<TableColumn<T>>,
    rowKey: (T) -> Any,
    selection: Set<Any>,
    onSelectionChange: (Set<Any>) -> Unit,
    tableId: String,
    prefs: TablePrefs,
    modifier: Modifier = Modifier,
    emptyText: String = "",
    sort: SortState? = null,
    onSortChange: ((SortState) -> Unit)? = null,
    onOpen: (T) -> Unit = {},
    frozenColumns: Int = 0,
    edits: EditBuffer = EditBuffer(),
    enabled: Boolean = true,
    onCellEdit: (cell: CellId, value: String, original: String) -> Unit = { _, _, _ -> },
    rowState: (T) -> RowState = { RowState.Normal },
    multiSelect: Boolean = true,
    showTotals: Boolean = false,
) {
    // The density converts drag deltas, which arrive in pixels, into dp inside resizeColumn.
    val density = LocalDensity.current
    // Saved widths (dp as Float) seed the map; a finished drag saves the whole map back.
    val widths = remember(tableId) {
        // The map is rebuilt only when tableId changes, so two tables with different ids keep
        // separate widths. Columns missing from the map fall back to their declared width.
        mutableStateMapOf<String, Dp>().apply { prefs.widths(tableId).forEach { (id, w) -> put(id, w.dp) } }
    }
    // Dp values are saved as their raw Float. For example, 120.dp is stored as 120f, and the
    // seeding step above turns it back into 120.dp.
    val saveWidths = { prefs.saveWidths(tableId, widths.mapValues { it.value.value }) }
    val focus = remember { FocusRequester() }
    // The anchor and cursor are stored as row keys, not indexes, so they stay on the same record
    // when rows are re-sorted or refreshed.
    val anchor = remember { mutableStateOf<Any?>(null) }
    val cursorKey = remember { mutableStateOf<Any?>(null) }
    val cursorCol = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf<CellId?>(null) }
    val lastPress = remember { mutableStateOf<Triple<Any?, Int, Long>?>(null) }
    val paste = remember { mutableStateOf<PastePlan?>(null) }
    val ownSort = remember { mutableStateOf<SortState?>(null) }
    val hScroll = rememberScrollState()
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // With a caller-driven sort, the sort argument only labels the header. The rows are shown
    // exactly as given, and the caller is expected to reorder items.
    val sortNow = if (onSortChange == null) ownSort.value else sort
    val onSort: (SortState) -> Unit = onSortChange ?: { ownSort.value = it }
    // When sorting locally, rows are passed through TableLogic.view with an empty string and the
    // table's own sort state.
    val rows = if (onSortChange == null) TableLogic.view(items, columns, "", sortNow) else items
    // The row and cell pieces are typed on Any; the casts only erase T.
    @Suppress("UNCHECKED_CAST")
    val shown = columns.filter { it.visible } as List<TableColumn<Any>>
    @Suppress("UNCHECKED_CAST")
    val anyRows = rows as List<Any>
    @Suppress("UNCHECKED_CAST")
    val key = rowKey as (Any) -> Any
    // Keys are recomputed only when the row list changes, and indexes into keys match indexes into
    // anyRows.
    val keys = remember(anyRows) { anyRows.map(key) }
    // The key handler and row lambdas read this holder, so they always see the newest selection
    // without being rebuilt.
    val currentSelection = rememberUpdatedState(selection)
    // With multiSelect off a Ctrl or Shift click still leaves only the row under the cursor.
    val select: (Set<Any>) -> Unit = remember(onSelectionChange, multiSelect) {
        { s -> onSelectionChange(if (multiSelect || s.size <= 1) s else setOfNotNull(cursorKey.value)) }
    }
    // A frozenColumns value of 5 with 3 visible columns becomes 3. All columns then stay fixed,
    // and the scrolling part of the header is empty.
    val frozen = frozenColumns.coerceIn(0, shown.size)

    // row is -1 when the cursor key is null or not among the current rows. Down then moves to
    // index 0, and Up to -2, which moveCursor clamps to 0.
    val onKey: (KeyEvent) -> Boolean = { e ->
        val row = keys.indexOf(cursorKey.value)
        val col = cursorCol.intValue
        val ctrl = e.isCtrlPressed || e.isMetaPressed
        val page = (list.layoutInfo.visibleItemsInfo.size - 1).coerceAtLeast(1)
        val move = { r: Int, c: Int ->
            moveCursor(anyRows, keys, shown, select, cursorKey, cursorCol, currentSelection, anchor, r, c, e.isShiftPressed)
            scope.launch { showRow(list, keys.indexOf(cursorKey.value)) }
            true
        }
        // The editor takes its own keys (Tab/Enter/Esc); nothing here runs while a cell is edited.
        if (e.type != KeyEventType.KeyDown || editing.value != null || paste.value != null) false
        else when {
            // Copies the selected rows in their displayed order. The full column list, hidden
            // columns included, goes to TableLogic.toTsv. With no selected row the clipboard is
            // left as is, but the key still counts as handled.
            ctrl && e.key == Key.C -> {
                val picked = rows.filter { rowKey(it) in currentSelection.value }
                if (picked.isNotEmpty()) copyText(TableLogic.toTsv(picked, columns))
                true
            }
            ctrl && e.key == Key.V -> {
                // Pasting needs an enabled table, a cursor row and at least one visible column.
                // The plan starts at the cursor's cell, with the column index clamped into range.
                // An empty or unreadable clipboard opens no preview.
                if (enabled && row >= 0 && shown.isNotEmpty()) clipboardText()?.let {
                    paste.value = TableLogic.pastePlan(rows, rowKey, columns, row, shown[col.coerceIn(shown.indices)].id, it)
                }
                true
            }
            e.key == Key.DirectionDown -> move(row + 1, col)
            e.key == Key.DirectionUp -> move(row - 1, col)
            e.key == Key.DirectionRight -> move(row, col + 1)
            e.key == Key.DirectionLeft -> move(row, col - 1)
            e.key == Key.PageDown -> move(row + page, col)
            e.key == Key.PageUp -> move(row - page, col)
            // Home goes to column 0 of the same row, and Ctrl+Home to the first row. The Meta key
            // counts as Ctrl throughout.
            e.key == Key.MoveHome -> move(if (ctrl) 0 else row, 0)
            // End goes to the last visible column, and Ctrl+End also to the last row.
            e.key == Key.MoveEnd -> move(if (ctrl) rows.lastIndex else row, shown.lastIndex)
            (e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.F2) && row >= 0 -> {
                // A cell that cannot be edited opens its row instead.
                if (!startEdit(shown, enabled, anyRows, keys, editing, row, col)) onOpen(rows[row])
                // Handled keys return true so the event stops here, and unhandled keys return
                // false so they travel on.
                true
            }
            else -> false
        }
    }

    // The Box lets the paste popup sit beside the table column without taking part in its layout.
    Box(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .clip(FlexShapeTokens.InnerTile)
                .background(FlexColors.White)
                .border(1.dp, FlexColors.Grey200, FlexShapeTokens.InnerTile)
                .onKeyEvent(onKey)
                .focusRequester(focus)
                .focusable(),
        ) {
            // Header: frozen columns first, then the rest on the same horizontal scroll as the rows.
            Row(Modifier.fillMaxWidth().height(RowHeight).background(TableColors.header)) {
                // This spacer has the same GutterWidth as the status gutter.
                Spacer(Modifier.width(GutterWidth))
                shown.take(frozen).forEach { HeaderCell(it, widths, sortNow, onSort, density, saveWidths) }
                // Scrolling columns share hScroll with the rows below, so header and body scroll
                // together while frozen columns stay put. clipToBounds keeps scrolled header cells
                // from drawing over the frozen ones.
                Row(Modifier.weight(1f).clipToBounds().horizontalScroll(hScroll)) {
                    shown.drop(frozen).forEach { HeaderCell(it, widths, sortNow, onSort, density, saveWidths) }
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(TableColors.line))
            // An empty row list shows emptyText centred in the space the body would take.
            if (rows.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text(emptyText, color = FlexColors.Grey500, style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                // One content lambda is built per composition and reused by every lazy item.
                @Suppress("UNCHECKED_CAST")
                val content = RowItemContent(
                    anyRows, keys, key, rowState as (Any) -> RowState, selection, currentSelection, select, focus,
                    anchor, cursorKey, shown, frozen, hScroll, edits, widths, edits.invalid(shown),
                    { onOpen(it as T) }, enabled, anyRows, onCellEdit, cursorCol, editing, lastPress,
                )
                Box(Modifier.fillMaxWidth().weight(1f)) {
                    LazyColumn(Modifier.fillMaxSize(), state = list) {
                        // Items are keyed by row key, so the list keeps item state and scroll
                        // position per record when rows move.
                        items(
                            anyRows.size,
                            key = FlexDataTableItemsIndexedKey({ _, item -> key(item) }, anyRows),
                            contentType = FlexDataTableItemsIndexedContentType(anyRows),
                        ) { index -> content(index, anyRows[index]) }
                    }
                    // The vertical scrollbar is drawn over the list's right edge.
                    VerticalScrollbar(rememberScrollbarAdapter(list), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
                }
            }
            // The horizontal scrollbar drives the same scroll state as the header and rows, and
            // stays visible even when there are no rows.
            HorizontalScrollbar(rememberScrollbarAdapter(hScroll), Modifier.fillMaxWidth())
        }
        // The preview covers the whole window; pasted cells go through onCellEdit only on "붙여 넣기".
        paste.value?.let { plan ->
            Popup(WindowCorner, onDismissRequest = { paste.value = null }, properties = PopupProperties(focusable = true)) {
                PastePreview(
                    plan,
                    onApply = {
                        plan.cells.forEach { onCellEdit(it.cell, it.value, it.original) }
                        paste.value = null
                        focus.requestFocus()
                    },
                    onDismiss = { paste.value = null; focus.requestFocus() },
                )
            }
        }
    }
}

/** Places a popup at the window's top-left corner, so a full-size overlay covers the window. */
private object WindowCorner : PopupPositionProvider {
    /**
     * The position is fixed at the origin whatever the anchor or content size, which pins the
     * popup to the window's top-left corner.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
        IntOffset.Zero
}

/** Scrolls the list just enough to show [row]. */
private suspend fun showRow(list: LazyListState, row: Int) {
    // With nothing laid out yet, or a negative row, nothing scrolls.
    val seen = list.layoutInfo.visibleItemsInfo
    if (row < 0 || seen.isEmpty()) return
    // A row above the view or at its first slot is scrolled to the top. A row at or past the last
    // slot is brought up by seen.size - 2 rows. With 10 items laid out, row 30 makes 22 the first
    // item, which leaves row 30 one slot above the last visible one.
    if (row <= seen.first().index) list.scrollToItem(row)
    else if (row >= seen.last().index) list.scrollToItem((row - seen.size + 2).coerceAtLeast(0))
}

private fun copyText(text: String) {
    // Failures from the system clipboard are swallowed, so a copy that cannot reach the clipboard
    // does nothing.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
}

/**
 * Returns null when the clipboard is unavailable or holds no plain text, and the paste key then
 * does nothing.
 */
private fun clipboardText(): String? =
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }.getOrNull()


// Header cell for one column: pressing it toggles the sort, dragging its right edge resizes the column.
@Composable
private fun <T> HeaderCell(
    column: TableColumn<T>,
    widths: MutableMap<String, Dp>,
    sort: SortState?,
    onSort: (SortState) -> Unit,
    density: Density,
    onResized: () -> Unit,
) {
    // A column the user never resized uses its declared width.
    val w = widths[column.id] ?: column.width
    // The arrow shows only on the sorted column: ▲ for ascending and ▼ for descending.
    val arrow = if (sort?.columnId == column.id) (if (sort.ascending) " ▲" else " ▼") else ""
    Box(Modifier.width(w).fillMaxHeight()) {
        // Columns without a sortKey get no press handler, so pressing their header does nothing.
        val sortMod =
            if (column.sortKey != null) {
                // Pressing the already-sorted column asks its SortState for the next state. Any
                // other column starts a fresh SortState for itself.
                Modifier.onPointerEventPress { onSort(if (sort?.columnId == column.id) sort.next(column.id) else SortState(column.id)) }
            } else {
                Modifier
            }
        Box(Modifier.fillMaxSize().then(sortMod).padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
            Text(
                column.title + arrow,
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = column.align,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Each drag step changes the width in the shared map at once. Saving waits until the drag
        // stops.
        val drag =
            rememberDraggableState { d ->
                resizeColumn(widths, column, density, d)
            }
        // The 6 dp strip at the cell's right edge is the resize handle and shows a
        // horizontal-resize cursor. When a drag ends, onResized writes every column width back to
        // the prefs.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(6.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .draggable(orientation = Orientation.Horizontal, state = drag, onDragStopped = { onResized() }),
        ) {
            // A short divider line is centred in the handle.
            Box(Modifier.align(Alignment.Center).width(1.dp).height(16.dp).background(FlexColors.Grey200))
        }
    }
}

/**
 * The header spacer and StatusGutter both use this width, so they line up with each other.
 */
private val GutterWidth = 20.dp

/**
 * Runs [action] whenever a pointer press event reaches this element.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.onPointerEventPress(action: () -> Unit): Modifier =
    this.onPointerEvent(PointerEventType.Press) {
        // This fires on every press event, whatever the button or press count.
        action()
    }

/**
 * Draws the row's save-state mark in the gutter, with a tooltip when the state carries a message.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StatusGutter(state: RowState) {
    // Normal has no mark and no message. Conflict and Failed look the same and differ only in the
    // message they carry.
    val (mark, color, message) = when (state) {
        RowState.Normal -> Triple("", FlexColors.Grey500, null)
        RowState.Saving -> Triple("…", FlexColors.Grey500, "보내는 중")
        RowState.Saved -> Triple("✓", FlexColors.Green500, "저장했어요")
        is RowState.Conflict -> Triple("!", FlexColors.Red500, state.message)
        is RowState.Failed -> Triple("!", FlexColors.Red500, state.message)
    }
    Box(
        modifier = Modifier.width(GutterWidth).fillMaxHeight(),
        contentAlignment = Alignment.Center
    ) {
        // Only states with a message draw anything, so a Normal row leaves an empty gutter of the
        // same width.
        if (message != null) {
            TooltipArea(
                tooltip = { statusGutterMessage(message) },
            ) {
                statusGutterMark(mark, color)
            }
        }
    }
}

/**
 * Inline text editor for a cell. It opens with all text selected and grabs focus. Enter commits
 * and moves Down, Tab commits and moves Next, and Escape cancels. Losing focus commits with
 * Move.Stay.
 */
@Composable
internal fun CellTextEditor(
    startValue: String,
    align: TextAlign,
    onCommit: (String, Move) -> Unit,
    onCancel: () -> Unit,
) {
    // Selecting the whole start value means the first typed character replaces it.
    val value = remember {
        mutableStateOf(TextFieldValue(startValue, TextRange(0, startValue.length)))
    }
    val focus = remember { FocusRequester() }
    // hadFocus ignores focus reports that come before the editor first gains focus, which would
    // otherwise commit straight away. done ensures a commit or cancel runs at most once.
    val hadFocus = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }

    // Focus is requested once, when the editor enters composition.
    LaunchedEffect(Unit) { focus.requestFocus() }

    BasicTextField(
        value = value.value,
        onValueChange = { cellTextEditorValueChanged(value, it) },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = FlexColors.Grey900,
            textAlign = align,
        ),
        cursorBrush = SolidColor(FlexColors.Blue500),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .focusRequester(focus)
            .onFocusChanged { cellTextEditorFocusChanged(it, onCommit, hadFocus, done, value) }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Keys are caught in the preview pass, before the text field sees them, so Tab and
                // Enter never reach the text.
                when (event.key) {
                    Key.Enter, Key.NumPadEnter -> {
                        done.value = true
                        onCommit(value.value.text, Move.Down)
                        true
                    }

                    // Tab commits with Move.Next, Enter with Move.Down and focus loss with Move.Stay.
                    Key.Tab -> {
                        done.value = true
                        onCommit(value.value.text, Move.Next)
                        true
                    }

                    // Setting done before cancelling stops the focus loss that follows from
                    // committing the text after all.
                    Key.Escape -> {
                        done.value = true
                        onCancel()
                        true
                    }

                    else -> false
                }
            },
    )
}

/**
 * Plain read/write accessors for the table's state holders.
 */
private fun readCursorKey(cursorKey: MutableState<Any?>) = cursorKey.value
private fun writeCursorKey(cursorKey: MutableState<Any?>, value: Any?) { cursorKey.value = value }
private fun readCursorCol(cursorCol: androidx.compose.runtime.MutableIntState) = cursorCol.intValue
private fun writeCursorCol(cursorCol: androidx.compose.runtime.MutableIntState, value: Int) { cursorCol.intValue = value }
private fun readEditing(editing: MutableState<CellId?>) = editing.value
private fun writeEditing(editing: MutableState<CellId?>, value: CellId?) { editing.value = value }
private fun readLastPress(lastPress: MutableState<Triple<Any?, Int, Long>?>) = lastPress.value
private fun writeLastPress(lastPress: MutableState<Triple<Any?, Int, Long>?>, value: Triple<Any?, Int, Long>?) { lastPress.value = value }
private fun readCurrentSelection(currentSelection: androidx.compose.runtime.State<Set<Any>>) = currentSelection.value
private fun readAnchor(anchor: MutableState<Any?>) = anchor.value
private fun writeAnchor(anchor: MutableState<Any?>, value: Any?) { anchor.value = value }

/** Begins editing the cell at [row]/[colIndex], if it is editable. Returns whether editing started. */
internal fun <T> startEdit(
    shown: List<TableColumn<T>>, canEdit: Boolean, rows: List<T>, keys: List<Any>,
    editing: MutableState<CellId?>, row: Int, colIndex: Int,
): Boolean {
    // A column index outside the visible columns means there is no cell to edit.
    val column = shown.getOrNull(colIndex) ?: return false
    if (!canEdit || column.editor == null || row !in rows.indices) return false
    // The edited cell is named by row key and column id, not by indexes, so it stays on the same
    // record if rows move.
    writeEditing(editing, CellId(keys[row], column.id))
    return true
}

/** Moves the keyboard cursor to ([row], [col]) and updates the selection through [TableLogic.click]. */
private fun <T> moveCursor(
    rows: List<T>, keys: List<Any>, shown: List<TableColumn<T>>,
    onSelectionChange: (Set<Any>) -> Unit, cursorKey: MutableState<Any?>,
    cursorCol: androidx.compose.runtime.MutableIntState, currentSelection: androidx.compose.runtime.State<Set<Any>>,
    anchor: MutableState<Any?>, row: Int, col: Int, extend: Boolean,
) {
    // An empty table keeps the cursor and selection unchanged.
    if (rows.isEmpty()) return
    // Out-of-range targets are clamped. Row -2 becomes 0 and column 7 of 4 becomes 3. With no
    // visible columns the column becomes 0.
    val safeRow = row.coerceIn(0, rows.lastIndex)
    writeCursorKey(cursorKey, keys[safeRow])
    writeCursorCol(cursorCol, col.coerceIn(0, (shown.size - 1).coerceAtLeast(0)))
    // With no anchor yet, the target row acts as the anchor.
    val (next, newAnchor) = TableLogic.click(readCurrentSelection(currentSelection), readAnchor(anchor) ?: keys[safeRow], keys[safeRow], false, extend, keys)
    // A plain move resets the anchor to the new row. A Shift move keeps the anchor that click
    // returns, so further Shift moves grow or shrink the range from there.
    writeAnchor(anchor, if (extend) newAnchor else keys[safeRow])
    onSelectionChange(next)
}

/** Next editable cell after ([row], [col]) in reading order, or null if there is none. */
internal fun <T> nextEditable(rows: List<T>, shown: List<TableColumn<T>>, row: Int, col: Int): Pair<Int, Int>? {
    // The scan begins just right of col. With only column 1 editable, a start at (0, 1) gives (1,
    // 1), and a start at (0, -1) gives (0, 1).
    var r = row
    var c = col + 1
    while (r < rows.size) {
        while (c < shown.size) {
            if (shown[c].editor != null) return r to c
            c++
        }
        // After the first row, each row is scanned from column 0. Null comes back once the rows
        // run out.
        c = 0
        r++
    }
    return null
}


private fun <T> resizeColumn(
    widths: MutableMap<String, Dp>,
    column: TableColumn<T>,
    density: Density,
    delta: Float,
) {
    val current = widths[column.id] ?: column.width
    // The pixel delta is converted to dp and the result is held between 48 dp and 900 dp. At
    // density 2, a 20 px drag adds 10 dp.
    widths[column.id] = (current + with(density) { delta.toDp() }).coerceIn(48.dp, 900.dp)
}

// Message box shown for a status gutter mark.
@Composable
private fun statusGutterMessage(message: String) {
    // Dark box with light text, shown as the gutter tooltip.
    Box(
        Modifier
            .background(FlexColors.Grey900)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(message, color = FlexColors.White, style = MaterialTheme.typography.bodySmall)
    }
}

// The mark drawn in the status gutter.
@Composable
private fun statusGutterMark(mark: String, color: Color) {
    Text(mark, color = color, style = MaterialTheme.typography.titleSmall)
}

// Pointer handler of a data cell: any press event triggers onPress.
internal fun dataCellPressHandler(onPress: () -> Unit): AwaitPointerEventScope.(PointerEvent) -> Unit = {
    onPress()
}

// Option menu of a choice cell; picking an option commits it and keeps the cursor in place.
@Composable
internal fun ColumnScope.dataCellChoices(editor: CellEditor, onCommit: (String, Move) -> Unit) {
    (editor as CellEditor.Choice).options.forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = remember(onCommit, value) { { onCommit(value, Move.Stay) } },
        )
    }
}

// Focus callback of the inline cell text editor: losing focus after having had it
// commits the current text once.
private fun cellTextEditorFocusChanged(
    focusState: FocusState,
    onCommit: (String, Move) -> Unit,
    hadFocus: MutableState<Boolean>,
    done: MutableState<Boolean>,
    value: MutableState<TextFieldValue>,
) {
    // The first focus gain arms the commit. A later loss commits once with Move.Stay, unless
    // Enter, Tab or Escape already finished the edit.
    if (focusState.isFocused) {
        hadFocus.value = true
    } else if (hadFocus.value && !done.value) {
        done.value = true
        onCommit(value.value.text, Move.Stay)
    }
}

// Text change callback of the inline cell text editor.
private fun cellTextEditorValueChanged(value: MutableState<TextFieldValue>, newValue: TextFieldValue) {
    value.value = newValue
}

// ── shared cell chrome ───────────────────────────────────────────────────────

/**
 * One table cell: shows its text, an inline text editor, a choice menu while editing,
 * and a validation message when [invalid] is set.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun DataCell(
    text: String, width: Dp, align: TextAlign, dirty: Boolean, invalid: String?,
    cursor: Boolean, editing: Boolean, editor: CellEditor?,
    startValue: String,
    onPress: () -> Unit, onCommit: (String, Move) -> Unit, onCancel: () -> Unit,
) {
    // The press handler covers the whole cell, including the editor and the message area.
    Box(
        Modifier.width(width).fillMaxHeight()
            .then(if (dirty) Modifier.background(TableColors.dirty) else Modifier)
            .then(if (cursor) Modifier.border(1.5.dp, if (editing) FlexColors.Blue600 else FlexColors.Blue500) else Modifier)
            .onPointerEvent(PointerEventType.Press, onEvent = dataCellPressHandler(onPress)),
        contentAlignment = Alignment.CenterStart,
    ) {
        when {
            // A choice editor keeps the current text visible with its menu open. Dismissing the
            // menu cancels the edit.
            editing && editor is CellEditor.Choice -> {
                Text(text, Modifier.padding(horizontal = 10.dp), style = MaterialTheme.typography.bodyMedium)
                // The menu is always expanded here. It closes only when editing ends and this
                // branch leaves composition.
                DropdownMenu(expanded = true, onDismissRequest = onCancel) {
                    dataCellChoices(editor, onCommit)
                }
            }
            // Any non-choice editor gets the inline text field, which starts from startValue, not
            // from the displayed text.
            editing && editor != null -> CellTextEditor(startValue, align, onCommit, onCancel)
            else -> {
                val base = MaterialTheme.typography.bodyMedium
                // Invalid cells show red text. End-aligned cells use tabular numbers, so their
                // digits line up down the column.
                Text(
                    text, Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                    color = if (invalid != null) FlexColors.Red600 else FlexColors.Grey900,
                    textAlign = align,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = if (align == TextAlign.End) base.withTabularNumbers() else base,
                )
                // The validation message is drawn small at the bottom-left, over the cell text.
                if (invalid != null) Text(
                    invalid,
                    Modifier.align(Alignment.BottomStart).padding(start = 10.dp),
                    color = FlexColors.Red500,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
