package com.velnerio.desktop.ui.table

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

private fun readCursorKey(cursorKey: MutableState<Any?>) = cursorKey.value
private fun writeCursorKey(cursorKey: MutableState<Any?>, value: Any?) { cursorKey.value = value }
private fun readCursorCol(cursorCol: androidx.compose.runtime.MutableIntState) = cursorCol.intValue
private fun writeCursorCol(cursorCol: androidx.compose.runtime.MutableIntState, value: Int) { cursorCol.intValue = value }
private fun readEditing(editing: MutableState<CellId?>) = editing.value
private fun writeEditing(editing: MutableState<CellId?>, value: CellId?) { editing.value = value }
private fun readLastPress(lastPress: MutableState<Triple<Any?, Int, Long>?>) = lastPress.value
private fun writeLastPress(lastPress: MutableState<Triple<Any?, Int, Long>?>, value: Triple<Any?, Int, Long>?) { lastPress.value = value }
private fun readCurrentSelection(currentSelection: androidx.compose.runtime.State<Set<Any?>>) = currentSelection.value

/** Begins editing the cell at [row]/[colIndex], if it is editable. Returns whether editing started. */
private fun <T> startEdit(
    shown: List<TableColumn<T>>, canEdit: Boolean, rows: List<T>, keys: List<Any>,
    editing: MutableState<CellId?>, row: Int, colIndex: Int,
): Boolean {
    val column = shown.getOrNull(colIndex) ?: return false
    // Editing requires table editing to be on, a column editor and a row that exists; otherwise
    // the current editing cell is left unchanged.
    if (!canEdit || column.editor == null || row !in rows.indices) return false
    writeEditing(editing, CellId(keys[row], column.id))
    return true
}

/** Moves the keyboard cursor to ([row], [col]) and updates the selection through [TableLogic.click]. */
private fun <T> moveCursor(
    rows: List<T>, keys: List<Any?>, shown: List<TableColumn<T>>,
    onSelectionChange: (Set<Any?>) -> Unit, cursorKey: MutableState<Any?>,
    cursorCol: androidx.compose.runtime.MutableIntState, currentSelection: androidx.compose.runtime.State<Set<Any?>>,
    anchor: MutableState<Any?>, row: Int, col: Int, extend: Boolean,
) {
    if (rows.isEmpty()) return
    // The row is clamped to the list bounds, so moving past either end lands on the first or last
    // row.
    val safeRow = row.coerceIn(0, rows.lastIndex)
    writeCursorKey(cursorKey, keys[safeRow])
    // With no shown columns the column clamps to 0 instead of a negative index.
    writeCursorCol(cursorCol, col.coerceIn(0, (shown.size - 1).coerceAtLeast(0)))
    // Keyboard moves never toggle; with extend the selection grows from the anchor, otherwise it
    // collapses to the new cursor row.
    val (next, newAnchor) = TableLogic.click(readCurrentSelection(currentSelection), readAnchor(anchor) ?: keys[safeRow], keys[safeRow], false, extend, keys)
    // Without extend the anchor follows the cursor, so a later extended move starts from here.
    writeAnchor(anchor, if (extend) newAnchor else keys[safeRow])
    onSelectionChange(next)
}

/** Next editable cell after ([row], [col]) in reading order, or null if there is none. */
private fun <T> nextEditable(rows: List<T>, shown: List<TableColumn<T>>, row: Int, col: Int): Pair<Int, Int>? {
    var r = row
    // The search starts right of the given column; after the end of a row it wraps to column 0 of
    // the next row and returns null past the last row.
    var c = col + 1
    while (r < rows.size) {
        while (c < shown.size) {
            if (shown[c].editor != null) return r to c
            c++
        }
        c = 0
        r++
    }
    return null
}

/** Own text state for a cell editor. */
private fun readCellTextValue(value: MutableState<TextFieldValue>) = value.value
private fun writeCellTextValue(value: MutableState<TextFieldValue>, newValue: TextFieldValue) { value.value = newValue }

/** Whether the cell editor has had focus. */
private fun readCellHadFocus(hadFocus: MutableState<Boolean>) = hadFocus.value
private fun writeCellHadFocus(hadFocus: MutableState<Boolean>, value: Boolean) { hadFocus.value = value }

/** Whether the cell editor has already finished. */
private fun readCellDone(done: MutableState<Boolean>) = done.value
private fun writeCellDone(done: MutableState<Boolean>, value: Boolean) { done.value = value }

/** Default sort change sink — no-op for callers that did not wire sorting. */
private fun ignoreSort(state: SortState) {
}

/** Default edit sink — no-op for callers that did not wire editing. */
private fun ignoreEdit(id: CellId, originalValue: String, newValue: String) {
}

/** Lazy list item key of a row. */
private fun keyOf(key: (Any?) -> Any, index: Int, item: Any?): Any = key(item)

private fun LazyListScope.buildRows(
    rows: List<Any?>,
    keys: List<Any>,
    key: (Any?) -> Any,
    rowState: (Any?) -> Any?,
    selection: Set<Any?>,
    currentSelection: androidx.compose.runtime.State<Set<Any?>>,
    onSelectionChange: (Set<Any?>) -> Unit,
    focusRequester: FocusRequester,
    anchor: MutableState<Any?>,
    cursorKey: MutableState<Any?>,
    shown: List<TableColumn<Any?>>,
    frozenColumns: Int,
    hScroll: ScrollState,
    edits: EditBuffer,
    prefs: SnapshotStateMap<String, Dp>,
    invalid: Map<Any, Set<String>>,
    confirmOpen: (Any?) -> Unit,
    canEdit: Boolean,
    onEdit: (CellId, String, String) -> Unit,
    cursorCol: androidx.compose.runtime.MutableIntState,
    editing: MutableState<CellId?>,
    lastPress: MutableState<Triple<Any?, Int, Long>?>,
) {
    itemsIndexed(
        rows,
        key = { i, item -> keyOf(key, i, item) },
    ) { index, item ->
        val rowKey = keys[index]
        val rowSelected = rowKey in selection
        val rowEdits = edits[rowKey]
        val rowBg = when {
            rowSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
            index % 2 == 1 -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f)
            else -> Surface
        }
        Row(
            Modifier
                .fillMaxWidth()
                .background(rowBg)
                .pointerInput(rowKey) {
                    awaitEachGesture {
                        val downEvent = awaitPointerEvent(PointerEventPass.Main)
                        val down = downEvent.changes.first()
                        val modifiers = downEvent.keyboardModifiers
                        // A second press counts as a double click only on the same row key within
                        // 350 ms of the previous press; a press on another row always starts a
                        // fresh single click.
                        val isDouble = lastPress.value?.let { (previousKey, lastClickedRow, previousTime) ->
                            previousKey == rowKey && down.previousUptimeMillis - previousTime < 350
                        } ?: false
                        // Recorded before branching, so a third quick press after a double click
                        // is compared against the second press and opens the row again.
                        lastPress.value = Triple(rowKey, index, down.uptimeMillis)
                        if (isDouble) {
                            // A double click consumes the press and opens the row without changing
                            // selection, cursor or anchor, so the selection set by the first press
                            // stays as it was.
                            down.consume()
                            confirmOpen(rowKey)
                            waitForUpOrCancellation()
                            return@awaitEachGesture
                        }
                        down.consume()
                        writeCursorKey(cursorKey, rowKey)
                        // Ctrl or Meta toggles the row, Shift extends from the anchor; with no
                        // anchor yet the clicked row acts as its own anchor.
                        val (next, newAnchor) = TableLogic.click(currentSelection.value, anchor.value ?: rowKey, rowKey, modifiers.isCtrlPressed || modifiers.isMetaPressed, modifiers.isShiftPressed, keys)
                        // The anchor moves to the clicked row unless Shift is held, so a later
                        // Shift click extends from the last plain or toggled click.
                        writeAnchor(anchor, if (modifiers.isShiftPressed) newAnchor else rowKey)
                        onSelectionChange(next)
                        focusRequester.requestFocus()
                        waitForUpOrCancellation()
                    }
                }
                .height(RowHeight),
        ) {
            shown.forEachIndexed { columnIndex, column ->
                val cellW = prefs[column.id] ?: column.width
                // Pending-edit tint applies only to numeric columns; text columns show their
                // buffered value with no tint.
                val onKorelys = column.numeric && rowEdits.containsKey(column.id)
                val editHere = editing.value?.let { it.rowKey == rowKey && it.columnId == column.id } == true
                val cellBg = when {
                    invalid[rowKey]?.contains(column.id) == true -> Invalid
                    // Invalid marking wins over the cursor highlight, which wins over the editing
                    // and pending-edit colours.
                    columnIndex == cursorCol.intValue && rowKey == cursorKey.value -> MaterialTheme.colorScheme.primary.copy(alpha = 0.42f)
                    editHere -> MaterialTheme.colorScheme.tertiaryContainer
                    onKorelys -> Korelys
                    else -> Color.Transparent
                }
                Box(
                    Modifier
                        .width(cellW)
                        .fillMaxHeight()
                        .background(cellBg)
                        .then(
                            if (columnIndex < frozenColumns) Modifier.absoluteOffset(x = with(LocalDensity.current) { hScroll.value.toDp() }).zIndex(1f)
                            else Modifier
                        )
                        .pointerInput(rowKey, column.id) {
                            awaitEachGesture {
                                // Consuming every change of the press stops the row's own handler
                                // from also treating it as a selection click; a cell press moves
                                // only the cursor and column.
                                awaitPointerEvent(PointerEventPass.Main).changes.forEach { it.consume() }
                                writeCursorKey(cursorKey, rowKey)
                                writeCursorCol(cursorCol, columnIndex)
                                focusRequester.requestFocus()
                                waitForUpOrCancellation()
                            }
                        }
                        .padding(horizontal = CellPad),
                    contentAlignment = if (column.numeric) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    if (editHere && column.editor != null) {
                        CellEditor(
                            column = column,
                            initial = rowEdits[column.id] ?: column.value(item),
                            onCommit = { newValue ->
                                val original = rowEdits[column.id] ?: (column.value(item) ?: "")
                                writeEditing(editing, null)
                                focusRequester.requestFocus()
                                onEdit(CellId(rowKey, column.id), original, newValue)
                            },
                            onCancel = {
                                writeEditing(editing, null)
                                focusRequester.requestFocus()
                            },
                        )
                    } else {
                        Text(
                            rowEdits[column.id] ?: column.display(item),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        }
}

private fun <T> resizeColumn(
    prefs: MutableMap<String, Dp>,
    column: TableColumn<T>,
    density: Density,
    delta: Float,
) {
    val current = prefs[column.id] ?: column.width
    // Width is the saved or default width plus the drag delta in pixels turned to dp, kept between
    // 48 dp and 900 dp; for example 880 dp dragged by 40 dp stays at 900 dp.
    prefs[column.id] = (current + with(density) { delta.toDp() }).coerceIn(48.dp, 900.dp)
}

/** Press handler body: runs [action] for each press event. */
private fun AwaitPointerEventScope.onPressAction(event: PointerEvent, action: () -> Unit) {
    action()
}
