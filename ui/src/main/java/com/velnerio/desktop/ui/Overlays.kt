/*
 * Provides modal overlays and a dropdown picker for the desktop UI. OverlayCard draws a dimmed
 * full-screen layer with a size-capped card and routes Escape to its dismiss callback.
 * PastePreview builds on OverlayCard to summarise a PastePlan and list its changed cells; it
 * changes nothing itself and only calls onApply or onDismiss. PickerButton keeps its own
 * open/closed state and reports only the chosen value.
 */
package com.velnerio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.desktop.ui.table.PastePlan

/** 화면 전체를 덮는 반투명 바탕 위 가운데에 [FlexCard]를 띄운다. ESC로 닫힌다. */
@Composable
fun OverlayCard(onDismiss: () -> Unit, width: Dp = 560.dp, content: @Composable ColumnScope.() -> Unit) {
    // Remembered with onDismiss as the key, so the handler is rebuilt only when the callback
    // changes. It returns true to consume only an Escape key-down; every other event returns false
    // and continues on.
    val onKey = remember(onDismiss) { { e: KeyEvent ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { onDismiss(); true } else false
    } }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .onPreviewKeyEvent(onKey),
        contentAlignment = Alignment.Center,
    ) {
        // The card grows with its content up to width (560.dp by default) and 720.dp tall. Content
        // runs in ColumnScope, so callers can use weight inside it.
        FlexCard(Modifier.widthIn(max = width).heightIn(max = 720.dp), 24) { content() }
    }
}

/**
 * 가운데에 크게 띄우는 "붙여 넣기 미리 보기" 모달.
 * 바뀔 값을 미리 보여주고, "붙여 넣기"를 누를 때만 적용한다.
 */
@Composable
fun PastePreview(
    plan: PastePlan,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) {
    OverlayCard(onDismiss = onDismiss) {
        Text("붙여 넣기 미리 보기", style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900)
        Spacer(Modifier.padding(4.dp))
        // Counts the cells that have a problem; these are drawn in red below.
        val invalid = plan.cells.count { it.problem != null }
        // Only the changed-cell count is always shown, even when it is 0; other parts appear only
        // when their count is above zero. For example, 5 cells with 1 invalid and 2 outside gives
        // three parts joined by " · ".
        val summary = buildList {
            add("바뀌는 칸 ${plan.cells.size}개")
            if (invalid > 0) add("맞지 않는 값 ${invalid}개(빨간 글자, 저장 전에 고쳐야 해요)")
            if (plan.skipped > 0) add("고칠 수 없는 칸이라 빠지는 값 ${plan.skipped}개")
            if (plan.outside > 0) add("표 아래로 넘쳐서 빠지는 값 ${plan.outside}개")
        }.joinToString(" · ")
        Text(summary, style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey700)
        // The list below uses weight(1f, fill = false) plus vertical scroll. It shrinks to the
        // space left under the 720.dp card cap, so the title, summary and buttons stay visible.
        Spacer(Modifier.padding(4.dp))
        // 미리볼 칸 — 붙여 넣기를 눌러야 실제로 적용돼요.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first 200 cells get a row, so a very large paste does not build thousands
            // of rows; the line after the loop reports the rest as a count.
            plan.cells.take(200).forEach { c ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The column title has a fixed 90.dp width. The old and new values split the
                    // remaining width evenly and are cut to one line.
                    Text(c.columnTitle, Modifier.width(90.dp), style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500)
                    // An empty value shows a placeholder, so a blanked cell is not an invisible
                    // gap.
                    Text(c.original.ifEmpty { "(빈칸)" }, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500, maxLines = 1)
                    Text("→", style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500)
                    // Any problem text is appended after " · ", and the whole new value turns red.
                    Text(
                        c.value.ifEmpty { "(빈칸)" } + (c.problem?.let { " · $it" } ?: ""),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (c.problem != null) FlexColors.Red600 else FlexColors.Grey900,
                        maxLines = 1,
                    )
                }
            }
            // For example, 250 cells give 200 rows followed by a line reporting 50 more.
            if (plan.cells.size > 200) Text("… 그 밖에 ${plan.cells.size - 200}칸", style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500)
        }
        Spacer(Modifier.padding(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("붙여 넣은 칸은 노랗게 보이고, \"저장\"을 눌러야 서버에 저장돼요.", style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500, modifier = Modifier.weight(1f))
            SecondaryButton("취소", onDismiss)
            // Cancel and Escape both lead to onDismiss. Apply is disabled when the plan reports
            // isEmpty.
            PrimaryButton("붙여 넣기", onApply, enabled = !plan.isEmpty)
        }
    }
}

/** 버튼 + 눌렀을 때만 뜨는 작은 선택 드롭다운. */
@Composable
fun <T> PickerButton(text: String, options: List<Pair<T, String>>, onPick: (T) -> Unit, enabled: Boolean = true) {
    // The state is local to each PickerButton, and each one starts closed.
    var open by remember { mutableStateOf(false) }
    Box { // 안 누르면 닫힌 '버튼' 하나 — 눌렀을 때만 목록이 열려요.
        // A disabled button cannot set open, so the menu never shows.
        SecondaryButton(text, onClick = { open = true }, enabled = enabled)
        // Clicking outside or dismissing closes the menu without calling onPick.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu first, then passes its paired value, not the label, to
            // onPick.
            options.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onPick(value) })
            }
        }
    }
}
