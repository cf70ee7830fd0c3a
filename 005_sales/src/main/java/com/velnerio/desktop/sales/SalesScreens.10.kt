package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.ExcelSave
import com.velnerio.desktop.ui.ExportResultBanner
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.SearchBox
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn

@Composable
internal fun ContractsContent(
    scanModel: ContractScanModel?,
    context: FeatureContext,
    visible: List<DeskContract>,
    export: ExcelExportState,
    columns: List<TableColumn<DeskContract>>,
    picked: DeskContract?,
    scanning: MutableState<Boolean>,
    searchFocus: FocusRequester,
    period: MutableState<ContractPeriod>,
    pdfBusy: MutableState<Boolean>,
    pdfMessage: MutableState<PdfMessage?>,
    canScan: Boolean,
    method: MutableState<String?>,
    query: MutableState<String>,
    state: State<ListState<DeskContract>>,
    selection: MutableState<Set<Any>>,
    sort: MutableState<SortState?>,
    wide: MutableState<Boolean>,
    onKeys: (KeyEvent) -> Boolean,
    exportExcel: () -> Unit,
    savePdf: (DeskContract?) -> Unit,
    printContract: (DeskContract) -> Unit,
) {
    // 스캔 중이면 목록 대신 스캔 패널을 보여 준다.
    if (scanning.value && scanModel != null) {
        // The scan panel replaces the whole list, including the search box and table. If scanModel
        // is null, the list shows even while scanning is true.
        ContractScanPanel(scanModel, context, onClose = { scanning.value = false })
        return
    }
    // The preview handler sits on the outer column, so onKeys sees the Ctrl+F and Ctrl+E shortcuts
    // before focused children do. Returning true consumes the key.
    Column(
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent(onKeys),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ChipRow(
                items = ContractPeriod.entries.map { it to it.label },
                selected = period.value,
                onSelect = { period.value = it },
            )
            // The null entry means no payment-method filter.
            ChipRow(
                items = listOf<Pair<String?, String>>(null to "모든 결제방식") + listOf(
                    "CARD",
                    "CASH",
                    "TRANSFER",
                    "OTHER",
                ).map { it to SalesText.method(it) },
                selected = method.value,
                onSelect = { method.value = it },
            )
            // The weighted spacer pushes the search box and buttons to the right edge.
            Spacer(Modifier.weight(1f))
            SearchBox(query.value, { query.value = it }, placeholder = "검색 (Ctrl+F): 이름·번호·메모", focusRequester = searchFocus)
            if (context.canExport) {
                SecondaryButton(
                    text = if (export.busy) "만드는 중…" else "엑셀로 내보내기 (Ctrl+E)",
                    onClick = exportExcel,
                    enabled = !export.busy,
                )
            }
            if (context.canExport) {
                // Passing null saves the whole visible list rather than one contract. The button
                // is disabled while a save runs or when nothing is visible.
                SecondaryButton(
                    text = "목록 PDF",
                    onClick = { savePdf(null) },
                    enabled = !pdfBusy.value && visible.isNotEmpty(),
                )
            }
            if (canScan) {
                SecondaryButton("사진·PDF로 추가 (AI)", onClick = { scanning.value = true })
            }
        }
        // 필터 결과의 건수·금액 합계 한 줄.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null amount counts as 0. With no visible rows this shows "0건" and a zero total.
            val total = visible.sumOf { it.amount ?: 0L }
            // 결제방식별 합 — 카드·현금·이체·기타 순, 합이 0이면 생략. 결제방식이 하나뿐인 계약은
            // 전액을, 그 밖에는 [paymentAmounts]의 해당 몫을 더한다.
            val byMethod = listOf("CARD", "CASH", "TRANSFER", "OTHER").mapNotNull { m ->
                val sum = visible.sumOf { c ->
                    if (c.paymentMethods == listOf(m)) {
                        c.amount ?: 0L
                    } else {
                        // Any other contract adds only its recorded share for this method. A
                        // missing share counts as 0, so the per-method sums need not add up to the
                        // total.
                        c.paymentAmounts[m] ?: 0L
                    }
                }
                // Methods whose sum is 0 are dropped. If every method is 0, the brackets are left
                // out entirely.
                sum.takeIf { it > 0 }?.let { "${SalesText.method(m)} ${KoreanFormat.won(it)}" }
            }
            Text(
                text = buildString {
                    append(visible.size)
                    append("건 · ")
                    append(KoreanFormat.won(total))
                    if (byMethod.isNotEmpty()) {
                        append("  (")
                        append(byMethod.joinToString(" · "))
                        append(")")
                    }
                },
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        state.value.refreshError?.let {
            Banner("새 내용을 받지 못했어요: $it", Tone.Warning)
        }
        ExportResultBanner(export)
        // PDF 저장 결과 배너 — 실패는 오류, 성공은 안내. 파일이 있으면 폴더 열기를 함께 둔다.
        pdfMessage.value?.let { msg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Banner(
                    text = msg.text,
                    tone = if (msg.failed) Tone.Error else Tone.Info,
                    modifier = Modifier.weight(1f),
                )
                // The folder link appears only when the message carries a saved file.
                msg.file?.let { f -> LinkButton("폴더 열기", onClick = { ExcelSave.openFolder(f) }) }
                LinkButton("닫기", onClick = { pdfMessage.value = null })
            }
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FlexDataTable<DeskContract>(
                items = visible,
                columns = columns,
                rowKey = { it.id },
                selection = selection.value,
                onSelectionChange = { selection.value = it },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                tableId = "contracts",
                prefs = context.prefs,
                sort = sort.value,
                onSortChange = { sort.value = it },
                showTotals = false,
                emptyText = if (state.value.items.isEmpty()) "아직 계약이 없어요." else "조건에 맞는 계약이 없어요.",
            )
            if (picked != null) {
                ContractDetail(
                    contract = picked,
                    context = context,
                    wide = wide.value,
                    onWide = { wide.value = !wide.value },
                    onPdf = { savePdf(picked) },
                    onPrint = { printContract(picked) },
                    pdfBusy = pdfBusy.value,
                    modifier = Modifier.width(if (wide.value) 720.dp else 420.dp).fillMaxHeight(),
                )
            }
        }
    }
}
