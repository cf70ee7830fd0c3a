package com.velnerio.desktop.imetest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.PrimaryButton

// Check list card: one row per check with verdict chips and a note field,
// followed by a button that copies the results.
@Composable
private fun ColumnScope.ImeTestChecklistColumn(
    verdicts: SnapshotStateList<Verdict>,
    notes: SnapshotStateList<String>,
    copied: MutableState<Boolean>,
) {
    Text("점검표", style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(8.dp))
    // Verdicts and notes are read by check position, so both lists need at least one entry per
    // item in ImeChecks.
    ImeChecks.forEachIndexed { i, check ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(check, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The first entry (None) is the "unchecked" state and gets no chip.
            Verdict.entries.drop(1).forEach { v ->
                val selected = verdicts[i] == v
                Box(
                    Modifier
                        .padding(start = 6.dp)
                        .background(
                            if (selected) {
                                // Any selected verdict other than Pass is drawn in red.
                                if (v == Verdict.Pass) FlexColors.Green50 else FlexColors.Red50
                            } else {
                                FlexColors.Grey100
                            }
                        )
                        .clickable {
                            // Clicking the selected chip clears it back to None; clicking another
                            // replaces it, so each check holds at most one verdict.
                            verdicts[i] = if (selected) Verdict.None else v
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        v.label,
                        color = if (selected) {
                            if (v == Verdict.Pass) FlexColors.Green600 else FlexColors.Red600
                        } else {
                            FlexColors.Grey600
                        },
                    )
                }
            }
            OutlinedTextField(
                value = notes[i],
                onValueChange = { notes[i] = it },
                modifier = Modifier.width(260.dp).padding(start = 8.dp),
                placeholder = { Text("메모") },
                singleLine = true,
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        PrimaryButton("결과 복사") {
            // Each check becomes one line, e.g. label "L", check "X" and note "n" give "  L  X  —
            // n". A blank note adds no suffix.
            val text = ImeChecks.mapIndexed { i, check ->
                val v = verdicts[i]
                // A verdict with an empty label is written as "(미점검)" so the column never comes
                // out empty.
                val mark = if (v.label.isEmpty()) "(미점검)" else v.label
                "  $mark  $check" + if (notes[i].isBlank()) "" else "  — ${notes[i]}"
            }.joinToString("\n")
            Clipboard.copyText(text)
            // Nothing here resets this flag, so the confirmation stays once shown.
            copied.value = true
        }
        if (copied.value) {
            Text("  복사했어요.", color = FlexColors.Green600)
        }
    }
}
