package com.velnerio.desktop.ui.table

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Обработчик нажатия на ячейку: ставит курсор на колонку ячейки.
 * Повторное нажатие на ту же ячейку в пределах 450 мс запускает startEdit,
 * а если редактирование начать нельзя — открывает строку через onOpen.
 */
internal class CellDoubleClickHandler(
    private val colIndex: Int,
    private val rowKey: Any?,
    private val index: Int,
    private val onOpen: (Any?) -> Unit,
    private val row: Any?,
    private val cursorColState: MutableIntState,
    private val lastPressState: MutableState<Triple<Any?, Int, Long>?>,
    private val shown: List<TableColumn<Any>>,
    private val canEdit: Boolean,
    private val rows: List<Any>,
    private val keys: List<Any>,
    private val editingState: MutableState<CellId?>,
) : () -> Unit {

    override fun invoke() {
        // The column cursor moves on every press, single or double.
        cursorColState.intValue = colIndex
        val now = System.currentTimeMillis()
        val last = lastPressState.value
        // A double press needs the same row key, the same column and under 450 ms between presses.
        // For example, presses at 1000 and 1400 ms give 400, which counts.
        val dbl = last != null && last.first == rowKey && last.second == colIndex &&
            now - last.third < 450L
        if (dbl) {
            if (!startEdit(shown, canEdit, rows, keys, editingState, index, colIndex)) onOpen(row)
            // Clearing the last press means a third quick press starts a new pair instead of
            // firing again.
            lastPressState.value = null
        } else {
            lastPressState.value = Triple(rowKey, colIndex, now)
        }
    }
}
