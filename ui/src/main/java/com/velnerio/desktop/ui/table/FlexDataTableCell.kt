/*
 * Renders one data cell of a table row, combining the row's own value with any pending edit held
 * in the edit buffer. The cell's id, built from the row key and column id, selects the pending
 * edit, the validation message and whether this cell is the one being edited. The cursor, editing,
 * last-press and focus objects are passed in, so the handlers built here work on the same state
 * objects the caller supplies.
 */
package com.velnerio.desktop.ui.table

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

// A single data cell: renders the current text (with the edit preview) and wires the cell callbacks.
internal class FlexDataTableCell(
    private val rowKey: Any,
    private val edits: EditBuffer,
    private val row: Any,
    private val widths: SnapshotStateMap<String, Dp>,
    private val invalid: Map<CellId, String>,
    private val onOpen: (Any?) -> Unit,
    private val shown: List<TableColumn<Any>>,
    private val canEdit: Boolean,
    private val rows: List<Any>,
    private val keys: List<Any>,
    private val index: Int,
    private val onEdit: (CellId, String, String) -> Unit,
    private val cursorKey: MutableState<Any?>,
    private val cursorCol: MutableIntState,
    private val editing: MutableState<CellId?>,
    private val lastPress: MutableState<Triple<Any?, Int, Long>?>,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun invoke(colIndex: Int, column: TableColumn<Any>) {
        val id = CellId(rowKey, column.id)
        // A non-null value marks the cell dirty and becomes the editor's start value; for a choice
        // column, an edit of key "a" with option ("a", "Apple") shows "Apple", while a key
        // matching no option is shown as is.
        val edit = edits.value(id)
        // An edited choice cell shows the option's label rather than the stored key.
        val text = if (edit != null) {
            (column.editor as? CellEditor.Choice)?.options?.firstOrNull { it.first == edit }?.second ?: edit
        } else {
            column.text(row)
        }
        DataCell(
            text = text,
            width = widths[column.id] ?: column.width,
            align = column.align,
            dirty = edit != null,
            invalid = invalid[id],
            cursor = rowKey == cursorKey.value && colIndex == cursorCol.intValue,
            editing = editing.value == id,
            editor = column.editor,
            startValue = edit ?: column.startValue(row),
            // Callbacks are remembered so they are only recreated when their inputs change.
            onPress = remember(colIndex, rowKey, index, onOpen, row, shown, canEdit, rows, keys) {
                CellDoubleClickHandler(colIndex, rowKey, index, onOpen, row, cursorCol, lastPress, shown, canEdit, rows, keys, editing)
            },
            onCommit = remember(onEdit, id, column, row, index, rows, keys, shown, canEdit, colIndex) {
                CellEditCommitHandler(onEdit, id, column, row, focus, index, rows, keys, colIndex, editing, cursorKey, shown, canEdit, cursorCol)
            },
            onCancel = remember {
                // Keyed on nothing, so the focus requester and editing state captured the first
                // time stay in use for as long as this call site stays composed.
                CellEditDismissHandler(focus, editing)
            },
        )
    }
}
