package com.velnerio.desktop.ui.table

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.withTabularNumbers

// ── shared cell chrome ───────────────────────────────────────────────────────

/**
 * One table cell: shows its text, an inline text editor, a choice menu while editing,
 * and a validation message when [invalid] is set.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun DataCell(
    text: String, width: Dp, align: TextAlign, dirty: Boolean, invalid: String?,
    cursor: Boolean, editing: Boolean, editor: CellEditor?,
    startValue: String,
    onPress: () -> Unit, onCommit: (String, Move) -> Unit, onCancel: () -> Unit,
) {
    // Press fires for every pointer press, including clicks inside an active editor, so onPress
    // must tolerate repeats on the current cell.
    Box(
        Modifier.width(width).fillMaxHeight()
            .then(if (dirty) Modifier.background(TableColors.dirty) else Modifier)
            .then(if (cursor) Modifier.border(1.5.dp, if (editing) FlexColors.Blue600 else FlexColors.Blue500) else Modifier)
            .onPointerEvent(PointerEventType.Press, onEvent = dataCellPressHandler(onPress)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // A null editor keeps the cell read-only even while editing is set.
        when {
            editing && editor is CellEditor.Choice -> {
                Text(text, Modifier.padding(horizontal = 10.dp), style = MaterialTheme.typography.bodyMedium)
                // The menu is always open while this branch is active; dismissing it without a
                // choice cancels the edit instead of committing.
                DropdownMenu(expanded = true, onDismissRequest = onCancel) {
                    dataCellChoices(editor, onCommit)
                }
            }
            // Any non-Choice editor edits as text, seeded with startValue rather than the
            // displayed text.
            editing && editor != null -> CellTextEditor(startValue, align, onCommit, onCancel)
            else -> {
                val base = MaterialTheme.typography.bodyMedium
                Text(
                    text, Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                    color = if (invalid != null) FlexColors.Red600 else FlexColors.Grey900,
                    textAlign = align,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = if (align == TextAlign.End) base.withTabularNumbers() else base,
                )
                // The message is drawn over the cell's bottom edge, not below it, so row height
                // stays fixed; a long message is cut to one line.
                if (invalid != null) Text(
                    invalid,
                    Modifier.align(Alignment.BottomStart).padding(start = 10.dp),
                    color = FlexColors.Red500,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
