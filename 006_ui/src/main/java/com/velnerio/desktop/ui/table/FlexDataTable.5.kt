package com.velnerio.desktop.ui.table

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexColors

// Message box shown for a status gutter mark.
@Composable
private fun statusGutterMessage(message: String) {
    // The dark background and padding let the white message text stand apart from the table behind
    // it.
    Box(
        Modifier
            .background(FlexColors.Grey900)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(message, color = FlexColors.White, style = MaterialTheme.typography.bodySmall)
    }
}

// The mark drawn in the status gutter.
@Composable
private fun statusGutterMark(mark: String, color: Color) {
    Text(mark, color = color, style = MaterialTheme.typography.titleSmall)
}

// Pointer handler of a data cell: any press event triggers onPress.
private fun dataCellPressHandler(onPress: () -> Unit): AwaitPointerEventScope.(PointerEvent) -> Unit = {
    onPress()
}

// Option menu of a choice cell; picking an option commits it and keeps the cursor in place.
@Composable
private fun ColumnScope.dataCellChoices(editor: CellEditor, onCommit: (String, Move) -> Unit) {
    (editor as CellEditor.Choice).options.forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = remember(onCommit, value) { { onCommit(value, Move.Stay) } },
        )
    }
}

// Focus callback of the inline cell text editor: losing focus after having had it
// commits the current text once.
private fun cellTextEditorFocusChanged(
    f: FocusState,
    onCommit: (String, Move) -> Unit,
    hadFocus: MutableState<Boolean>,
    done: MutableState<Boolean>,
    value: MutableState<TextFieldValue>,
) {
    // Focus gain only arms the commit; the first callback may report unfocused before the field
    // ever had focus, and that must not commit.
    if (f.isFocused) {
        hadFocus.value = true
    } else if (hadFocus.value && !done.value) {
        done.value = true
        // Commits the text as it stands at blur, with the cursor kept where it is.
        onCommit(value.value.text, Move.Stay)
    }
}

// Text change callback of the inline cell text editor.
private fun cellTextEditorValueChanged(value: MutableState<TextFieldValue>, it: TextFieldValue) {
    // Stores the whole TextFieldValue, not just the text, so selection and composition survive
    // recomposition.
    value.value = it
}
