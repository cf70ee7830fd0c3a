package com.velnerio.desktop.imetest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors

@Composable
fun ImeTestScreen() {
    // One verdict and one note per IME check.
    val verdicts = remember { mutableStateListOf(*Array(ImeChecks.size) { Verdict.None }) }
    // Starts blank for every check and has the same length as verdicts, so one index reaches both
    // lists.
    val notes = remember { mutableStateListOf(*Array(ImeChecks.size) { "" }) }
    val copied = remember { mutableStateOf(false) }

    // Scroll comes before padding, so the 24dp inset scrolls with the content rather than staying
    // fixed around it.
    Column(
        modifier = Modifier.fillMaxSize().background(FlexColors.Grey100)
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("한글 입력 점검", color = FlexColors.Grey900, style = MaterialTheme.typography.headlineMedium)
        Text(
            "마이크로소프트 한글 입력기로 아래 칸에 직접 쳐 보고, 각 항목에 통과·문제를 눌러 주세요. " +
                "화면 아래의 '결과 복사'로 결과를 옮길 수 있어요.",
            color = FlexColors.Grey600, style = MaterialTheme.typography.bodyLarge,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give each column half the row's width.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                LoginIdSection()
                TextSection()
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                TableSection()
            }
        }

        FlexCard(Modifier.fillMaxWidth()) {
            // Gets the lists and flag remembered above, so their state lasts as long as this
            // screen stays composed.
            ImeTestResults(notes, verdicts, copied)
        }
    }
}
