package com.velnerio.desktop.ui.table

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

// A single data cell: renders the current text (with the edit preview) and wires the cell callbacks.
private class FlexDataTableCell(
    private val rowKey: Any,
    private val edits: EditBuffer,
    private val row: Any,
    private val widths: SnapshotStateMap<String, Dp>,
    private val invalid: Map<CellId, String>,
    private val onOpen: (CellId) -> Unit,
    private val shown: List<TableColumn>,
    private val canEdit: Boolean,
    private val rows: List<Any?>,
    private val keys: List<Any>,
    private val index: Int,
    private val onEdit: (CellId, String, Any?) -> Unit,
    private val cursorKey: MutableState<Any?>,
    private val cursorCol: MutableIntState,
    private val editing: MutableState<CellId?>,
    private val lastPress: MutableState<CellId?>,
    private val focus: FocusRequester,
) : @Composable (Int, TableColumn) -> Unit {
    @Composable
    override fun invoke(c: Int, column: TableColumn) {
        // The id pairs the stable row key with the column id, so edits, errors and the editing
        // state follow the row rather than its position.
        val id = CellId(rowKey, column.id)
        val edit = edits.value(id)
        // An edited choice cell shows the option's label rather than the stored key.
        val text = if (edit != null) {
            (column.editor as? CellEditor.Choice)?.options?.firstOrNull { it.first == edit }?.second ?: edit
        } else {
            column.text(row)
        }
        // Column widths the user has resized override the column's default width; until then the
        // default is used.
        DataCell(
            text = text,
            width = widths[column.id] ?: column.width,
            align = column.align,
            edited = edit != null,
            invalid = invalid[id],
            selected = rowKey == cursorKey.value && c == cursorCol.intValue,
            editing = editing.value == id,
            editor = column.editor,
            editValue = edit ?: column.startValue(row),
            // Callbacks are remembered so they are only recreated when their inputs change.
            onOpen = remember(c, rowKey, index, onOpen, row, shown, canEdit, rows, keys) {
                FlexDataTableCellOpen(c, rowKey, index, onOpen, row, cursorCol, lastPress, shown, canEdit, rows, keys, editing)
            },
            onEdit = remember(onEdit, id, column, row, index, rows, keys, shown, canEdit, c) {
                FlexDataTableCellEdit(onEdit, id, column, row, focus, index, rows, keys, c, editing, cursorKey, shown, canEdit, cursorCol)
            },
            onCellFocused = remember {
                FlexDataTableCellFocus(focus, editing)
            },
        )
    }
}
