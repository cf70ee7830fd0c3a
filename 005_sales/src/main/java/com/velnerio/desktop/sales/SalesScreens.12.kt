package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.DetailRow
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext

/** Body of the contract detail card: header actions, the contract fields and the scan. */
@Composable
internal fun ContractDetailContent(
    contract: DeskContract,
    context: FeatureContext,
    pdfBusy: Boolean,
    onPdf: () -> Unit,
    onPrint: () -> Unit,
    wide: Boolean,
    onWide: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("계약서", style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900,
                modifier = Modifier.weight(1f))
            // Export and print actions are shown only when the context allows exporting.
            if (context.canExport) {
                LinkButton(
                    if (pdfBusy) "만드는 중…" else "PDF로 저장",
                    onClick = onPdf, enabled = !pdfBusy,
                )
                // Printing shares the PDF busy flag, so neither action can start while a PDF is
                // being made.
                LinkButton("인쇄 (Ctrl+P)", onClick = onPrint, enabled = !pdfBusy)
            }
            // The size toggle only appears when there is a scan to resize.
            if (contract.photoId != null) {
                LinkButton(if (wide) "작게 보기" else "크게 보기", onClick = onWide)
            }
        }
        Spacer(Modifier.height(8.dp))
        DetailRow("이름", contract.name)
        DetailRow("연락처", KoreanFormat.phone(contract.phone))
        // A contract without an effective date shows an empty value rather than "null".
        DetailRow("계약일", contract.effectiveDate?.let { "$it" } ?: "")
        DetailRow("금액", KoreanFormat.won(contract.amount))
        DetailRow("결제방식", SalesText.payment(contract))
        DetailRow("가입경로", SalesText.joinRoutes(contract))
        DetailRow("특이사항", contract.notes)
        // Null creator names and empty stamps are dropped before joining, so no stray " · " is
        // left. A name with an empty stamp shows just the name, and neither shows an empty row.
        DetailRow(
            "작성",
            listOfNotNull(contract.createdByName, stamp(contract.createdAt).takeIf { it.isNotEmpty() })
                .joinToString(" · "),
        )
        // The warning appears only when at least one field is flagged in needsCheck.
        if (contract.needsCheck.isNotEmpty()) {
            Banner("확인이 필요한 칸이 있어요.", tone = Tone.Warning)
        }
        Spacer(Modifier.height(12.dp))
        if (contract.photoId != null) {
            ScanView(contract.photoId, context)
        } else {
            Text(
                "스캔이 없는 계약이에요.",
                style = MaterialTheme.typography.bodySmall,
                color = FlexColors.Grey500,
            )
        }
    }
}
