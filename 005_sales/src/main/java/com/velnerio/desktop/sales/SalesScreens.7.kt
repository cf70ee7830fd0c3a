package com.velnerio.desktop.sales

import androidx.compose.runtime.MutableState
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.XCell
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.SaveDialog
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.pdf.PdfPrint
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.desktop.ui.table.TableLogic
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 표에 보이는 계약을 엑셀로 내보낸다(끝 줄은 건수와 금액 합계). */
internal fun doContractsExport(
    ctx: FeatureContext,
    scope: CoroutineScope,
    visible: List<DeskContract>,
    export: ExcelExportState,
    columns: List<TableColumn<DeskContract>>,
    period: MutableState<ContractPeriod>,
) {
    if (!ctx.canExport) return
    scope.launch {
        // Contracts without an amount count as 0, so the total row still sums every visible row.
        val amountSum = visible.sumOf { it.amount ?: 0L }
        export.export(fileBase = "계약 목록", title = "계약 목록") {
            val title = "계약 목록 · ${currentPeriod(period).label}"
            listOf(
                TableLogic.toSheet(
                    name = "계약",
                    title = title,
                    rows = visible,
                    columns = columns,
                    totalsRow = listOf(
                        XCell.Text("합계 ${visible.size}건"), XCell.Empty, XCell.Empty,
                        XCell.Num(amountSum, NumFormat.Integer),
                    ),
                ),
            )
        }
    }
}

/**
 * 계약이 주어지면 그 스캔 파일을 [workDir]에 받아 계약서 pdf로, 없으면 표의 목록을 pdf로
 * 저장한다(실패는 문구로).
 */
internal fun savePdf(
    ctx: FeatureContext,
    today: LocalDate,
    scope: CoroutineScope,
    pdfBusy: MutableState<Boolean>,
    workDir: File?,
    visible: List<DeskContract>,
    period: MutableState<ContractPeriod>,
    method: MutableState<String?>,
    query: MutableState<String>,
    pdfMessage: MutableState<PdfMessage?>,
    contract: DeskContract? = null,
) {
    if (!ctx.canExport || isPdfBusy(pdfBusy)) return
    val defaultName = contract?.let(ContractPdfs::contractFileName)
        ?: "회원계약목록_${today.toString().replace("-", "")}.pdf"
    // A cancelled dialog returns before the busy flag is set.
    val target = SaveDialog.pick("PDF로 저장", defaultName, "pdf") ?: return
    setPdfBusy(pdfBusy, true)
    scope.launch {
        val message = try {
            // The !! runs only when a contract is given, so a null workDir then throws here and
            // ends in the failure message below.
            val spec = contract?.let { ContractPdfs.contract(it, ContractPdfs.scanFile(ctx.client, it, workDir!!)) }
                ?: ContractPdfs.list(
                    contracts = visible,
                    today = today,
                    filterNote = listOfNotNull(
                        currentPeriod(period).label,
                        methodText(method)?.let(SalesText::method),
                        queryText(query).takeIf { it.isNotBlank() },
                    ).joinToString(" · "),
                )
            val document = ContractPdfs.write(spec, target)
            PdfPrint.open(target)
            PdfMessage("PDF로 저장했어요: ${target.name} (${document.pages}쪽)", target, failed = false)
        } catch (_: Exception) {
            PdfMessage(
                "PDF를 만들지 못했어요. 같은 이름의 파일이 열려 있으면 닫고 다시 해 주세요.",
                null,
                failed = true,
            )
        } finally {
            // Cleared in finally so a failed write never leaves the busy flag set and blocking
            // later saves.
            setPdfBusy(pdfBusy, false)
        }
        setPdfMessage(pdfMessage, message)
    }
}
