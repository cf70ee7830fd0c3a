package com.velnerio.desktop.imetest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.CheckRow
import com.velnerio.desktop.ui.FlexColors

// Contents of the table section card: the header row, the editable grid of cells and the key
// and pointer handling for them.
@Composable
private fun ColumnScope.tableSectionBody(
    tableFocus: FocusRequester,
    typeToEdit: MutableState<Boolean>,
    data: SnapshotStateList<SnapshotStateList<String>>,
    columns: List<String>,
    editing: MutableState<Cell?>,
    cursor: MutableState<Cell>,
    draft: MutableState<TextFieldValue>,
) {
    Text("4·7. 표 칸 고치기", style = MaterialTheme.typography.titleMedium)
    // The draft is set before editing so the field's first composition already holds the cell
    // text. Reading data[r][c] at tap time gives the current content, with the caret at the end:
    // "abc" puts it at 3.
    Text(
        "칸을 누르고 Enter·F2·두 번 클릭으로 고치기 시작, Tab·Enter = 저장 후 다음 칸, " +
            "Esc = 취소, 화살표 = 이동.",
        color = FlexColors.Grey600,
        style = MaterialTheme.typography.bodySmall,
    )
    CheckRow(
        label = "바로 치면 고치기 시작 (7번 시험용)",
        checked = typeToEdit.value,
        onCheckedChange = { typeToEdit.value = it },
    )
    Spacer(Modifier.height(8.dp))

    // onPreviewKeyEvent on the container runs before the focused child's handlers. Keys reach
    // previewKeyHandler first even while a cell's text field has focus.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, FlexColors.Grey200)
            .focusRequester(tableFocus)
            .focusable()
            .onPreviewKeyEvent(
                previewKeyHandler(
                    data = data,
                    columns = columns,
                    editing = editing,
                    cursor = cursor,
                    draft = draft,
                    typeToEdit = typeToEdit,
                ),
            ),
    ) {
        Row(modifier = Modifier.fillMaxWidth().background(FlexColors.Grey50)) {
            for (col in columns) {
                Text(
                    text = col,
                    modifier = Modifier.weight(1f).padding(10.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = FlexColors.Grey600,
                )
            }
        }
        // r counts data rows only. The header row is not part of Cell indices.
        for ((r, row) in data.withIndex()) {
            Row(modifier = Modifier.fillMaxWidth().height(44.dp)) {
                for ((c, value) in row.withIndex()) {
                    val cell = Cell(r, c)
                    val isCursor = cursor.value == cell
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .border(
                                width = if (isCursor) 2.dp else 0.5.dp,
                                color = if (isCursor) FlexColors.Blue500 else FlexColors.Grey200,
                            )
                            .pointerInput(cell) {
                                // pointerInput is keyed on the cell, so the gesture detector
                                // restarts if this slot's cell changes.
                                detectTapGestures(
                                    onDoubleTap = {
                                        cursor.value = cell
                                        draft.value = TextFieldValue(
                                            data[r][c],
                                            selection = TextRange(data[r][c].length),
                                        )
                                        editing.value = cell
                                        tableFocus.requestFocus()
                                    },
                                    onTap = {
                                        if (editing.value == null) {
                                            // A single tap moves the cursor only when no edit is
                                            // open. This keeps the cursor from leaving an unsaved
                                            // edit behind.
                                            cursor.value = cell
                                            tableFocus.requestFocus()
                                        }
                                    },
                                )
                            }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The cell being edited shows the draft; every other cell shows its stored
                        // value.
                        if (editing.value == cell) {
                            // This FocusRequester lives only while the cell is being edited. The
                            // branch leaves composition when editing ends, so each edit session
                            // gets a fresh one.
                            val edFocus = remember { FocusRequester() }
                            BasicTextField(
                                value = draft.value,
                                onValueChange = { draft.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(FlexColors.Orange50)
                                    .focusRequester(edFocus)
                                    .onPreviewKeyEvent(
                                        editKeyHandler(
                                            tableFocus = tableFocus,
                                            editing = editing,
                                            data = data,
                                            columns = columns,
                                            draft = draft,
                                            cursor = cursor,
                                        ),
                                    ),
                                textStyle = MaterialTheme.typography.bodyMedium,
                                singleLine = true,
                            )
                            // Runs each time this branch enters composition, which is each time
                            // this cell starts editing. It moves focus from the table into the
                            // text field.
                            LaunchedEffect(Unit) { edFocus.requestFocus() }
                        } else {
                            Text(value, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
    // Focus goes to the table once, when the section is first composed, so keys work without
    // clicking first.
    LaunchedEffect(Unit) { tableFocus.requestFocus() }
}
