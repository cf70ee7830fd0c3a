package com.velnerio.desktop.ui.table

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Отмена редактирования ячейки: сбрасывает режим редактирования ([editingState] -> null)
 * и возвращает фокус клавиатуры. onEdit не вызывается.
 */
internal class CellEditDismissHandler(
    private val focusRequester: FocusRequester,
    private val editingState: MutableState<CellId?>,
) : () -> Unit {

    override fun invoke() {
        // The typed value is dropped, and focus returns to the table for keyboard input.
        editingState.value = null
        focusRequester.requestFocus()
    }
}
