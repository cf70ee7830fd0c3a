/*
 * Shows the server's list of backups and lets the user start one right away, drawing everything
 * from the model's state flow. The content shows only when LoadGate lets state.load through, and
 * its retry calls the model's load again. The status card, message line and table all read one
 * collected state, so each model update recomposes them together. Every model call runs in a scope
 * tied to this composition.
 */
package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.TableColumn

import kotlinx.coroutines.launch

/**
 * Built once at file level and shared across recompositions. The time and size columns sort on the
 * raw uploadedAt and size values, not on their formatted text.
 */
private val backupColumns: List<TableColumn<BackupItem>> = listOf(
    TableColumn("at", "만든 때", 170.dp, text = { timeText(it.uploadedAt) }, sortKey = { it.uploadedAt }),
    TableColumn("size", "크기", 110.dp, TextAlign.End, { BackupsModel.sizeText(it.size) }, { it.size }),
    TableColumn("key", "파일", 360.dp, text = { it.key }),
)

@Composable
fun BackupsScreen(model: BackupsModel, context: FeatureContext) {
    val state by model.state.collectAsState()
    // Coroutines launched here are cancelled when the screen leaves composition, so an unfinished
    // load or backup call started from it stops too.
    val scope = rememberCoroutineScope()

    LoadGate(load = state.load, onRetry = { scope.launch { model.load() } }) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 상태 + 지금 백업.
            FlexCard(Modifier.widthIn(max = 820.dp), padding = 20) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(model.status(state), color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "서버가 매일 밤 모든 기록을 따로 보관해요(백업 ${state.items.size}개). " +
                                "백업 파일에는 회원 정보가 모두 들어 있어서 PC로 내려받는 기능은 사장님이 정한 뒤에 넣어요.",
                            color = FlexColors.Grey600, style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The button is disabled while state.running is true. This keeps the button
                    // from starting a second backup until the model clears the flag.
                    PrimaryButton(
                        text = if (state.running) "백업하는 중…" else "지금 백업",
                        onClick = { scope.launch { model.backUpNow() } },
                        enabled = !state.running, loading = state.running,
                    )
                }
            }
            // Shows the model's latest feedback text, styled by messageIsError.
            MessageLine(state.message, state.messageIsError)

            // The selection is fixed empty and changes are ignored, so rows are read-only. Row
            // keys come from each backup's key, which therefore must be unique in the list.
            FlexDataTable(
                items = state.items,
                columns = backupColumns,
                rowKey = { it.key },
                selection = emptySet(),
                onSelectionChange = {},
                modifier = Modifier.fillMaxWidth().height(480.dp),
                tableId = "backups",
                prefs = context.prefs,
                emptyText = "아직 백업이 없어요.",
            )
        }
    }
}
