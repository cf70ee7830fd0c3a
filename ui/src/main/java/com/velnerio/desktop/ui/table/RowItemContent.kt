/*
 * Draws one table row for a lazy list item: it resolves the row's key and state, picks a
 * background, and routes pointer presses to a remembered selection handler. The shared state
 * objects passed in at construction (selection, anchor, cursor key, cursor column, editing cell,
 * last press, focus) are handed to the handler and to the cell renderer. Frozen columns sit in a
 * fixed block. The remaining columns share one horizontal scroll state.
 */
package com.velnerio.desktop.ui.table

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.desktop.ui.FlexColors

/**
 * Lambda composable (invoked inside `itemsIndexed`). Holds the shared wiring state and exposes `invoke(itemIndex, item)`.
 */
internal class RowItemContent(
    private val items: List<Any>,
    private val keys: List<Any>,
    private val key: (Any) -> Any,
    private val rowState: (Any) -> RowState,
    private val selection: Set<Any>,
    private val currentSelection: State<Set<Any>>,
    private val onSelectionChange: (Set<Any>) -> Unit,
    private val focus: FocusRequester,
    private val anchor: MutableState<Any?>,
    private val cursorKey: MutableState<Any?>,
    private val shown: List<TableColumn<Any>>,
    private val frozen: Int,
    private val hScroll: ScrollState,
    private val edits: EditBuffer,
    private val widths: SnapshotStateMap<String, Dp>,
    private val invalid: Map<CellId, String>,
    private val onOpen: (Any?) -> Unit,
    private val canEdit: Boolean,
    private val rows: List<Any>,
    private val onEdit: (CellId, String, String) -> Unit,
    private val cursorCol: MutableIntState,
    private val editing: MutableState<CellId?>,
    private val lastPress: MutableState<Triple<Any?, Int, Long>?>,
) {
    /**
     * Uses row data from `items` by index, not the `item` argument, so `items` must hold at least
     * itemIndex + 1 entries.
     */
    @Composable
    @OptIn(ExperimentalComposeUiApi::class)
    operator fun invoke(itemIndex: Int, item: Any) {
        val row = items[itemIndex]
        // Falls back to computing the key from the row when `keys` is shorter than the item index.
        val rowKey = keys.getOrNull(itemIndex) ?: key(row)
        val state = rowState(row)
        // Reads the `selection` snapshot passed at construction; the press handler reads
        // `currentSelection` instead.
        val selected = rowKey in selection
        val rowBg =
            when {
                // A conflict or failed state takes priority, so a selected row in conflict still
                // shows the conflict colour.
                state is RowState.Conflict || state is RowState.Failed -> TableColors.conflict

                selected -> TableColors.selected

                else -> FlexColors.White
            }
        // The handler is rebuilt only when the selection state object, row key, key list or
        // callback changes; focus, anchor and cursor states are captured from the first build.
        val handler =
            remember(currentSelection, rowKey, keys, onSelectionChange) {
                PointerSelectionHandler(
                    focusRequester = focus,
                    rowKey = rowKey,
                    keys = keys,
                    onSelectionChange = onSelectionChange,
                    currentSelectionState = currentSelection,
                    anchorState = anchor,
                    cursorKeyState = cursorKey,
                )
            }
        // Only Press events reach the handler; the row fills the width at the fixed RowHeight.
        Row(
            Modifier
                .fillMaxWidth()
                .height(RowHeight)
                .background(rowBg)
                .onPointerEvent(PointerEventType.Press, onEvent = handler),
        ) {
            // The status gutter is drawn before any column, so it never scrolls.
            StatusGutter(state)
            val renderCell = FlexDataTableCell(
                rowKey = rowKey,
                edits = edits,
                row = row,
                widths = widths,
                invalid = invalid,
                onOpen = onOpen,
                shown = shown,
                canEdit = canEdit,
                rows = rows,
                keys = keys,
                index = itemIndex,
                onEdit = onEdit,
                cursorKey = cursorKey,
                cursorCol = cursorCol,
                editing = editing,
                lastPress = lastPress,
                focus = focus,
            )
            // The first `frozen` columns get indices 0 to frozen-1. If `frozen` exceeds the column
            // count, take returns every column and none scroll. A negative value makes take throw.
            shown.take(frozen).forEachIndexed { ci, col ->
                renderCell(ci, col)
            }
            // weight(1f) gives this block the width left after the frozen cells. clipToBounds
            // stops scrolled cells from drawing over the frozen ones.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .clipToBounds()
                        .horizontalScroll(hScroll),
                verticalAlignment = Alignment.Top,
            ) {
                // Indices continue from the frozen block. For example, with frozen = 2 the first
                // scrolling column is rendered as index 2.
                shown.drop(frozen).forEachIndexed { ci, col ->
                    renderCell(frozen + ci, col)
                }
            }
        }
        // A 1dp divider below the row, drawn outside the Row so it spans the full width.
        Box(Modifier.fillMaxWidth().height(1.dp).background(TableColors.line))
    }
}
