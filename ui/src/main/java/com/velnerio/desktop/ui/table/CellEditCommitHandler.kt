package com.velnerio.desktop.ui.table

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Завершение редактирования ячейки: передаёт новое значение в onEdit(id, value,
 * startValue(row)), выходит из режима редактирования, возвращает фокус и по [Move]
 * переходит дальше: Stay — остаётся на месте; Down — та же колонка в следующей строке,
 * если она есть; Next — следующая редактируемая ячейка, если она найдена.
 */
internal class CellEditCommitHandler(
    private val onEdit: (CellId, String, String) -> Unit,
    private val id: CellId,
    private val column: TableColumn<Any>,
    private val row: Any,
    private val focusRequester: FocusRequester,
    private val index: Int,
    private val rows: List<Any>,
    private val keys: List<Any>,
    private val colIndex: Int,
    private val editingState: MutableState<CellId?>,
    private val cursorKeyState: MutableState<Any?>,
    private val shown: List<TableColumn<Any>>,
    private val canEdit: Boolean,
    private val cursorColState: MutableIntState,
) : (String, Move) -> Unit {

    override fun invoke(value: String, move: Move) {
        // The row's start value is passed with the new value so onEdit gets both.
        onEdit(id, value, column.startValue(row))
        // Editing is cleared before any move, so startEdit below can open the next cell.
        editingState.value = null
        focusRequester.requestFocus()
        when (move) {
            // On the last row, Down only commits and stays put.
            Move.Down -> if (index + 1 < rows.size) {
                cursorKeyState.value = keys[index + 1]
                // The column cursor is left unchanged because Down keeps colIndex.
                startEdit(shown, canEdit, rows, keys, editingState, index + 1, colIndex)
            }
            // A null from nextEditable means no editable cell follows, so nothing moves.
            Move.Next -> nextEditable(rows, shown, index, colIndex)?.let { (ni, nc) ->
                cursorKeyState.value = keys[ni]; cursorColState.intValue = nc
                startEdit(shown, canEdit, rows, keys, editingState, ni, nc)
            }
            Move.Stay -> Unit
        }
    }
}
