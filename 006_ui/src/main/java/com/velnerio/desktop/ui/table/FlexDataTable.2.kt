package com.velnerio.desktop.ui.table

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexColors

private val GutterWidth = 0.dp

/**
 * Runs [action] whenever a pointer press event reaches this element.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.onPointerEventPress(action: () -> Unit): Modifier =
    this.onPointerEvent(PointerEventType.Press) {
        // This fires on the press itself, before release, and for any pointer button, not only
        // after a completed click.
        action()
    }

/**
 * Draws the row's save-state mark in the gutter, with a tooltip when the state carries a message.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StatusGutter(state: RowState) {
    // Conflict and Failed get the same mark and color, so only the tooltip text tells them apart.
    val (mark, color, message) = when (state) {
        RowState.Normal -> Triple("", FlexColors.Grey500, null)
        RowState.Saving -> Triple("…", FlexColors.Grey500, "보내는 중")
        RowState.Saved -> Triple("✓", FlexColors.Green500, "저장했어요")
        is RowState.Conflict -> Triple("!", FlexColors.Red500, state.message)
        is RowState.Failed -> Triple("!", FlexColors.Red500, state.message)
    }
    // The box fills the row height so the mark is centered vertically against the row.
    Box(
        modifier = Modifier.width(GutterWidth).fillMaxHeight(),
        contentAlignment = Alignment.Center
    ) {
        // Normal has a null message, so nothing is drawn for it, while the box still keeps its
        // width in the row.
        if (message != null) {
            TooltipArea(
                tooltip = {
                    BasicText(text = message)
                },
            ) {
                BasicText(text = mark, style = TextStyle(color = color))
            }
        }
    }
}
