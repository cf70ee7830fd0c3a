package com.velnerio.desktop.ui.table

import androidx.compose.desktop.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexColors

@Composable
private fun CellTextEditor(
    startValue: String,
    align: TextAlign,
    onCommit: (String, Move) -> Unit,
    onCancel: () -> Unit,
) {
    // The whole start value is selected, so typing replaces it while arrow keys still allow
    // editing in place. Keyed to nothing, so later changes to startValue are ignored while this
    // editor stays composed.
    val value = remember {
        mutableStateOf(TextFieldValue(startValue, TextRange(0, startValue.length)))
    }
    val focus = remember { FocusRequester() }
    val hadFocus = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }

    // Runs once after the first composition, when the focusRequester modifier is attached.
    // Requesting focus during composition itself would come too early.
    LaunchedEffect(Unit) { focus.requestFocus() }

    BasicTextField(
        value = value.value,
        onValueChange = { value.value = it },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = FlexColors.Grey900,
            textAlign = align,
        ),
        cursorBrush = SolidColor(FlexColors.Blue500),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .focusRequester(focus)
            .onFocusChanged { state ->
                val nowFocused = state.isFocused
                // Focus loss commits like Enter, so clicking elsewhere keeps the edit. The
                // hadFocus check skips the first callback, which reports the field as unfocused
                // before the requested focus arrives. The done check stops a second commit when a
                // key already ended the edit and the field then loses focus.
                if (hadFocus.value && !nowFocused && !done.value) {
                    onCommit(value.value.text, Move.Down)
                }
                hadFocus.value = nowFocused
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Handled in the preview pass so these keys are taken before the text field sees
                // them. Tab would otherwise reach the field or the default focus traversal. Only
                // KeyDown counts, so each press commits once.
                when (event.key) {
                    Key.Enter, Key.NumPadEnter -> {
                        // Set before the callback, because committing usually removes the editor
                        // and the resulting focus loss would otherwise commit again.
                        done.value = true
                        onCommit(value.value.text, Move.Down)
                        true
                    }

                    // Tab commits with Move.Next, while Enter and focus loss both use Move.Down.
                    Key.Tab -> {
                        done.value = true
                        onCommit(value.value.text, Move.Next)
                        true
                    }

                    // Escape also sets done, so the focus loss that follows the cancel cannot
                    // commit the discarded text.
                    Key.Escape -> {
                        done.value = true
                        onCancel()
                        true
                    }

                    else -> false
                }
            },
    )
}

@Preview
@Composable
private fun FlexDataTablePreview() {
    VelneRioTheme {
        VelneRioPreviewSurface(background = FlexColors.Grey50) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                FlexDataTable(
                    columns = listOf(
                        ColumnSpec(
                            "name", header = "Наименование", width = 420.dp,
                            span = 8, type = ColumnType.TEXT,
                        ),
                        ColumnSpec(
                            "code", header = "Код", width = 100.dp,
                            span = 2, type = ColumnType.CODE,
                        ),
                        ColumnSpec(
                            "qty", header = "Кол-во", width = 110.dp,
                            span = 2, type = ColumnType.NUMBER,
                        ),
                    ),
                    items = listOf(
                        DataRow(
                            id = 1, lineNumber = 1,
                            cells = mapOf("name" to "Подшипник SKF 6204-2RS", "code" to "SKF-6204", "qty" to "150 шт"),
                        ),
                        DataRow(
                            id = 2, lineNumber = 2,
                            cells = mapOf("name" to "Сальник 40×62×8", "code" to "IND-40", "qty" to "2 400 шт"),
                        ),
                    ),
                    modifier = Modifier.fillMaxSize(),
                    selectedCellId = 1,
                    hasImages = true,
                )
            }
        }
    }
}

/**
 * An empty items list shows how the table renders with headers and no rows.
 */
@Preview
@Composable
private fun FlexDataTableEmptyPreview() {
    VelneRioTheme {
        VelneRioPreviewSurface(background = FlexColors.Grey50) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                FlexDataTable(
                    columns = listOf(
                        ColumnSpec(
                            "name", header = "Наименование", width = 420.dp,
                            span = 8, type = ColumnType.TEXT,
                        ),
                        ColumnSpec(
                            "qty", header = "Кол-во", width = 110.dp,
                            span = 2, type = ColumnType.NUMBER,
                        ),
                    ),
                    items = emptyList(),
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
