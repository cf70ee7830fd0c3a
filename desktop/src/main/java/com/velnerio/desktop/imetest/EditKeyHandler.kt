/*
 * Handles key presses in the cell editor, acting only on key-down. Escape calls cancel; Tab and
 * Enter call commit with moveNext = true and this handler's table focus, editing, draft and cursor
 * state.
 */
package com.velnerio.desktop.imetest

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

/**
 * 편집 칸의 키 처리: Esc 취소, Tab 확정, Enter 확정.
 * IME 조합 중인 Enter는 조합 확정에 양보하도록 소비하지 않는다.
 */
internal class EditKeyHandler(
    private val tableFocus: FocusRequester,
    private val editing: MutableState<Cell?>,
    private val data: SnapshotStateList<SnapshotStateList<String>>,
    private val columns: List<String>,
    private val draft: MutableState<TextFieldValue>,
    private val cursor: MutableState<Cell>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events return false, so each press acts once and the release is not consumed.
        if (e.type != KeyEventType.KeyDown) return false

        return when (e.key) {
            Key.Escape -> { cancel(tableFocus, editing); true }

            Key.Tab -> {
                commit(data, columns, tableFocus, editing, draft, cursor, moveNext = true); true
            }

            // A non-null composition means the IME is still composing, so Enter is left unconsumed
            // for the IME to finish the text. The next Enter commits.
            Key.Enter -> if (draft.value.composition == null) {
                commit(data, columns, tableFocus, editing, draft, cursor, moveNext = true); true
            } else false

            else -> false
        }
    }
}
