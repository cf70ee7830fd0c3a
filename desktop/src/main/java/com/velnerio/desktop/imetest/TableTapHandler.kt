/*
 * Each instance is bound to one Cell, so its cursor move and startEdit target that cell rather
 * than the current cursor. A tap moves the cursor there and focuses the table; a double tap starts
 * editing it.
 */
package com.velnerio.desktop.imetest

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.foundation.gestures.detectTapGestures

/**
 * 셀 포인터 처리: 탭하면 커서를 그 셀로 옮기고 표에 포커스를 주며,
 * 더블탭하면 그 셀의 편집을 시작한다.
 */
internal class TableTapHandler(
    private val cell: Cell,
    private val data: SnapshotStateList<SnapshotStateList<String>>,
    private val cursor: MutableState<Cell>,
    private val editing: MutableState<Cell?>,
    private val draft: MutableState<TextFieldValue>,
    private val tableFocus: FocusRequester,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is set, onTap fires only after the double-tap timeout passes, so a
        // double tap does not run onTap first.
        detectTapGestures(
            onTap = { cursor.value = cell; tableFocus.requestFocus() },
            onDoubleTap = { startEdit(data, cursor, editing, draft, cell) },
        )
    }
}
