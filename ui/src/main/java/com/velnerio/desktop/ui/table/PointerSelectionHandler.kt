/*
 * Turns a pointer event on a row into a selection update: it takes keyboard focus, passes the
 * current selection, anchor, clicked key, row keys and Ctrl/Shift state to TableLogic.click, then
 * stores the returned anchor, moves the row cursor to the clicked key and reports the new set.
 */
package com.velnerio.desktop.ui.table

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/**
 * Обработчик события указателя на строке: запрашивает фокус, пересчитывает выделение
 * через [TableLogic.click] с учётом Ctrl/Shift, обновляет якорь и курсор строки
 * и сообщает новое выделение в onSelectionChange.
 */
internal class PointerSelectionHandler(
    private val focusRequester: FocusRequester,
    private val rowKey: Any,
    private val keys: List<Any>,
    private val onSelectionChange: (Set<Any>) -> Unit,
    private val currentSelectionState: State<Set<Any>>,
    private val anchorState: MutableState<Any?>,
    private val cursorKeyState: MutableState<Any?>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {

    /**
     * The scope argument is unused; only the event's keyboard modifiers matter.
     */
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        focusRequester.requestFocus()
        val mods = event.keyboardModifiers
        // The result pair holds the new selection first and the new anchor second.
        val r = TableLogic.click(
            currentSelectionState.value, anchorState.value, rowKey,
            mods.isCtrlPressed, mods.isShiftPressed, keys,
        )
        // Anchor and cursor change before onSelectionChange runs, so the callback sees them
        // updated.
        anchorState.value = r.second
        cursorKeyState.value = rowKey
        onSelectionChange(r.first)
    }
}
