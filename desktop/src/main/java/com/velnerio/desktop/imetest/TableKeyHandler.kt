package com.velnerio.desktop.imetest

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.input.TextFieldValue

/**
 * 표 표면의 키 처리: 커서 이동, Enter/F2 편집 진입, 바로 입력해서 수정(type-to-edit).
 * 편집 중인 셀이 있으면 처리하지 않는다.
 */
internal class TableKeyHandler(
    private val data: SnapshotStateList<SnapshotStateList<String>>,
    private val columns: List<String>,
    private val editing: MutableState<Cell?>,
    private val cursor: MutableState<Cell>,
    private val draft: MutableState<TextFieldValue>,
    private val typeToEdit: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down events are handled, and nothing is handled while a cell is being edited,
        // so the edit field gets those keys; returning false passes the event on.
        if (e.type != KeyEventType.KeyDown || editing.value != null) return false
        return when {
            // Enter/F2 — 커서 셀을 편집 모드로 진입.
            e.key == Key.Enter || e.key == Key.F2 -> {
                startEdit(data, cursor, editing, draft, cursor.value); true
            }
            // 방향키 — 커서 이동. 표 끝에서는 더 이동하지 않음.
            e.key == Key.DirectionDown -> { cursor.value = cursor.value.copy(row = (cursor.value.row + 1).coerceAtMost(data.lastIndex)); true }
            e.key == Key.DirectionUp -> { cursor.value = cursor.value.copy(row = (cursor.value.row - 1).coerceAtLeast(0)); true }
            // Tab moves right like the right arrow key and stops at the last column instead of
            // wrapping to the next row.
            e.key == Key.DirectionRight || e.key == Key.Tab -> { cursor.value = cursor.value.copy(col = (cursor.value.col + 1).coerceAtMost(columns.lastIndex)); true }
            e.key == Key.DirectionLeft -> { cursor.value = cursor.value.copy(col = (cursor.value.col - 1).coerceAtLeast(0)); true }
            // type-to-edit — 체크 ON + 인쇄 가능 글자일 때만 그 글자로 편집을 시작한다.
            //   코드포인트가 스페이스(32)보다 낮은 컨트롤 문자는 cp≥32 가드가 걸러낸다.
            else -> {
                // utf16CodePoint is the typed character, so non-character keys such as F-keys give
                // values that the checks below must reject.
                val cp = e.utf16CodePoint
                // Requiring Ctrl to be up keeps shortcuts such as Ctrl+C from starting an edit.
                // Keys with no character (Shift, 한/영) report CHAR_UNDEFINED (0xFFFF), and Delete reports
                // DEL (0x7F); neither must start an edit.
                if (typeToEdit.value && cp in 32 until 0xFFFF && cp != 0x7F && !e.isCtrlPressed) {
                    // Character.toChars turns a code point above U+FFFF into a surrogate pair, so
                    // the string can hold two chars.
                    startEdit(data, cursor, editing, draft, cursor.value, String(Character.toChars(cp)))
                    true
                } else false
            }
        }
    }
}
