package com.velnerio.desktop.sales

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.XCell
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lambda helpers for the member detail panel and the contract table columns, plus the
// contract screen callbacks that update state, start a scan, or save and print a contract.
private fun MemberDetailPanelLambda2(detail: MutableState<MemberDetail?>): MemberDetail? = detail.value

private fun MemberDetailPanelLambda3(detail: MutableState<MemberDetail?>, it: MemberDetail?) {
    detail.value = it
}

private fun MemberDetailPanelLambda5(error: MutableState<String?>): String? = error.value

private fun MemberDetailPanelLambda6(error: MutableState<String?>, it: String?) {
    error.value = it
}

private fun MemberDetailPanelLambda7(tick: State<Int>): Int = tick.value

private fun contractColumnsLambda0(c: DeskContract): String = c.effectiveDate?.toString().orEmpty()
private fun contractColumnsLambda1(c: DeskContract): Comparable<*>? = c.effectiveDate
private fun contractColumnsLambda2(c: DeskContract): XCell = c.effectiveDate?.let { XCell.Date(it) } ?: XCell.Empty

private fun contractColumnsLambda3(c: DeskContract): String = c.name
private fun contractColumnsLambda4(c: DeskContract): Comparable<*> = c.name

private fun contractColumnsLambda5(c: DeskContract): String = KoreanFormat.phone(c.phone)
/**
 * Sorting uses the raw phone value, not the formatted text shown in the cell.
 */
private fun contractColumnsLambda6(c: DeskContract): Comparable<*>? = c.phone

private fun contractColumnsLambda7(c: DeskContract): String = c.amount?.let { KoreanFormat.number(it) }.orEmpty()
/**
 * Sorting uses the numeric amount, so 9,000 comes before 10,000 even though its text would sort
 * after.
 */
private fun contractColumnsLambda8(c: DeskContract): Comparable<*>? = c.amount
private fun contractColumnsLambda9(c: DeskContract): XCell =
    c.amount?.let { XCell.Num(it, NumFormat.Integer) } ?: XCell.Empty

private fun contractColumnsLambda10(c: DeskContract): String = SalesText.payment(c)
private fun contractColumnsLambda11(c: DeskContract): Comparable<*> = SalesText.payment(c)
private fun contractColumnsLambda12(c: DeskContract): String = SalesText.joinRoutes(c)
private fun contractColumnsLambda13(c: DeskContract): Comparable<*> = SalesText.joinRoutes(c)
/**
 * Newlines become spaces so a multi-line note stays on one table row.
 */
private fun contractColumnsLambda14(c: DeskContract): String = c.notes.replace('\n', ' ')
private fun contractColumnsLambda15(c: DeskContract): String = if (c.photoId != null) "있음" else ""
/**
 * Contracts with a photo get 0 and those without get 1, so an ascending sort lists contracts that
 * have a photo first.
 */
private fun contractColumnsLambda16(c: DeskContract): Comparable<*> = if (c.photoId != null) 0 else 1
private fun contractColumnsLambda17(c: DeskContract): String = c.createdByName.orEmpty()
/**
 * A missing creator sorts as an empty string, alongside blank names, rather than as null.
 */
private fun contractColumnsLambda18(c: DeskContract): Comparable<*> = c.createdByName.orEmpty()

private fun ContractsScreenLambda36_0(
    scanModel: ContractScanModel?,
    canScanContracts: Boolean,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    pickedFiles: List<File>,
) {
    // Without a scan model or scan permission, nothing changes, not even the scanning flag.
    val model = scanModel ?: return
    if (!canScanContracts) return
    // The scanning flag is set before the coroutine launches, so the screen shows the busy state
    // before the scan starts.
    scanning.value = true
    scope.launch { model.read(pickedFiles) }
}

private fun ContractsScreenLambda37_1_2_0_1_0(period: MutableState<ContractPeriod>, p: ContractPeriod) { period.value = p }
private fun ContractsScreenLambda37_1_2_0_3_0(method: MutableState<String?>, v: String?) { method.value = v }
private fun ContractsScreenLambda37_1_2_0_4_0(query: MutableState<String>, v: String) { query.value = v }
/**
 * Rows are keyed and selected by contract id, so the selection set holds ids, not contracts.
 */
private fun ContractsScreenLambda37_1_2_4_0_0(item: DeskContract): Any? = item.id
private fun ContractsScreenLambda37_1_2_4_1_0(selected: MutableState<Set<Any>>, next: Set<Any>) { selected.value = next }
private fun ContractsScreenLambda37_1_2_4_2_0(sort: MutableState<SortState?>, next: SortState) { sort.value = next }

/**
 * Saving passes the visible rows and the current period, method and query filters along with the
 * picked contract.
 */
private fun ContractsScreenLambda37_1_2_4_4_0(
    picked: DeskContract,
    context: FeatureContext,
    today: LocalDate,
    scope: CoroutineScope,
    pdfBusy: MutableState<Boolean>,
    workDir: File,
    visible: List<DeskContract>,
    period: MutableState<ContractPeriod>,
    method: MutableState<String?>,
    query: MutableState<String>,
    pdfMessage: MutableState<PdfMessage?>,
) = savePdf(context, today, scope, pdfBusy, workDir, visible, period, method, query, pdfMessage, picked)

private fun ContractsScreenLambda37_1_2_4_5_0(
    picked: DeskContract,
    context: FeatureContext,
    scope: CoroutineScope,
    pdfBusy: MutableState<Boolean>,
    workDir: File,
    pdfMessage: MutableState<PdfMessage?>,
) = printContract(context, scope, pdfBusy, workDir, pdfMessage, picked)

/**
 * 계약 인입 탭 열 구성 — 계약일/이름/연락처/금액/결제방식/가입경로/특이사항/스캔/작성자.
 */
fun contractColumns(): List<TableColumn<DeskContract>> = listOf(
    TableColumn("date", "계약일", 110.dp, text = ::contractColumnsLambda0, sortKey = ::contractColumnsLambda1, excel = ::contractColumnsLambda2, excelWidth = 13),
    TableColumn("name", "이름", 100.dp, text = ::contractColumnsLambda3, sortKey = ::contractColumnsLambda4, excelWidth = 10),
    TableColumn("phone", "연락처", 130.dp, text = ::contractColumnsLambda5, sortKey = ::contractColumnsLambda6, excelWidth = 15),
    TableColumn("amount", "금액(원)", 110.dp, align = TextAlign.End, text = ::contractColumnsLambda7, sortKey = ::contractColumnsLambda8, excel = ::contractColumnsLambda9, excelWidth = 13),
    TableColumn("payment", "결제방식", 200.dp, text = ::contractColumnsLambda10, sortKey = ::contractColumnsLambda11, excelWidth = 22),
    TableColumn("join", "가입경로", 130.dp, text = ::contractColumnsLambda12, sortKey = ::contractColumnsLambda13, excelWidth = 14),
    TableColumn("notes", "특이사항", 200.dp, text = ::contractColumnsLambda14, excelWidth = 28),
    TableColumn("scan", "스캔", 60.dp, text = ::contractColumnsLambda15, sortKey = ::contractColumnsLambda16, excelWidth = 7),
    TableColumn("by", "작성", 100.dp, text = ::contractColumnsLambda17, sortKey = ::contractColumnsLambda18, excelWidth = 10),
)
