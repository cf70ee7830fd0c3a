package com.velnerio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun ExportResultBanner(state: ExcelExportState) {
    // With no result the banner renders nothing, so setting state.result to null is what hides it.
    val sr = state.result ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(FlexShapeTokens.banner)
            .background(if (sr.failed) FlexColors.Red50 else FlexColors.Green50)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the message all remaining width, which keeps the buttons at the right
        // edge.
        Text(
            sr.message,
            style = MaterialTheme.typography.bodyMedium,
            color = if (sr.failed) FlexColors.Red600 else FlexColors.Green600,
            modifier = Modifier.weight(1f),
        )
        // The folder button appears only when the result carries a file.
        sr.file?.let { f ->
            LinkButton("폴더 열기", { ExcelSave.openFolder(f) })
        }
        LinkButton("닫기", { state.result = null })
    }
}
