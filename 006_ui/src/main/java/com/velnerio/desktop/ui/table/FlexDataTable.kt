package com.velnerio.desktop.ui.table

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexColors
import java.awt.Cursor

// Header cell for one column: pressing it toggles the sort, dragging its right edge resizes the column.
@Composable
private fun <T> HeaderCell(
    column: TableColumn<T>,
    widths: MutableMap<String, Dp>,
    sort: SortState?,
    onSort: (SortState) -> Unit,
    density: Density,
    onResized: () -> Unit,
) {
    // A stored width from an earlier resize overrides the column's declared default.
    val w = widths[column.id] ?: column.width
    val arrow = if (sort?.columnId == column.id) (if (sort.ascending) " ▲" else " ▼") else ""
    Box(Modifier.width(w).fillMaxHeight()) {
        val sortMod =
            if (column.sortKey != null) {
                // Pressing the column already sorted advances its state through next; any other
                // column starts fresh with a new SortState.
                Modifier.onPointerEventPress { onSort(if (sort?.columnId == column.id) sort.next(column.id) else SortState(column.id)) }
            } else {
                Modifier
            }
        Box(Modifier.fillMaxSize().then(sortMod).padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
            Text(
                column.title + arrow,
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = column.align,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        val drag =
            rememberDraggableState { d ->
                widths[column.id] = (widths[column.id] ?: column.width) + with(density) { d.toDp() }
            }
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(6.dp)
                .fillMaxHeight()
                .pointerHoverIcon(PointerIcon(Cursor(11)))
                .draggable(orientation = Orientation.Horizontal, state = drag, onDragStopped = { onResized() }),
        ) {
            Box(Modifier.align(Alignment.Center).width(1.dp).height(16.dp).background(FlexColors.Grey200))
        }
    }
}
