package com.velnerio.desktop.imetest

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.SecondaryButton

// Content of the text section card: the search and memo fields, the save button and the input log.
@Composable
private fun ColumnScope.TextSectionContent(
    events: SnapshotStateList<String>,
    search: MutableState<TextFieldValue>,
    memo: MutableState<TextFieldValue>,
    saved: MutableState<String?>,
) {
    Text("2·3·5·6. 검색 칸과 메모 칸", style = MaterialTheme.typography.titleMedium)
    Text(
        "예: 카스 500ml 24캔 / 홍길동. 메모 칸에서 Ctrl+S = 저장.",
        style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey600
    )
    Spacer(Modifier.height(8.dp))
    // Every onValueChange call logs the full current text at index 0, so the log reads newest
    // first.
    OutlinedTextField(
        value = search.value,
        onValueChange = { v -> search.value = v; events.add(0, "기타: \"${v.text}\"") },
        label = { Text("검색하세요") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = memo.value,
        onValueChange = { v -> memo.value = v; events.add(0, "메모메모메모: \"${v.text}\"") },
        label = { Text("메모 (Ctrl+S 저장)") },
        singleLine = false,
        modifier = Modifier.fillMaxWidth().height(110.dp)
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Copies the memo text at click time, so later edits leave the saved value unchanged until
        // the next click.
        SecondaryButton(text = "저장 (Ctrl+S)", onClick = {
            val snapshot = memo.value
            saved.value = snapshot.text
        })
        Spacer(Modifier.width(12.dp))
        // Null means nothing has been saved yet and shows the placeholder, while a saved empty
        // memo shows as '' so the two stay distinguishable.
        Text(
            "저장된 값: ${saved.value?.let { "'$it'" } ?: "(아직 없음)"}",
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Spacer(Modifier.height(8.dp))
    Text("입력 기록 (최근 것이 위)", color = FlexColors.Grey500, style = MaterialTheme.typography.labelMedium)
    // Renders every logged entry in list order, newest at the top.
    events.forEach { line ->
        Text(line, style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey700)
    }
}
