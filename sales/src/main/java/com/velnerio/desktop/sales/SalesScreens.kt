/*
 * Builds the sales desk's contracts and members screens in Compose. Each screen collects its
 * model's list state and narrows the rows with chip filters. It then hands the result to
 * TableLogic for search and sort and shows it in a FlexDataTable, with a detail card beside the
 * table when exactly one row is selected. The screen composables create the state holders once and
 * pass them down, so the toolbars, tables, key handlers and action functions all read and write
 * the same objects. Actions run in the screen's coroutine scope. Excel export goes through
 * ExcelExportState, while contract PDF saving and printing share one busy flag and report through
 * one message banner. A file drop or the toolbar button switches the contracts screen to the scan
 * panel until that panel's close button clears the flag.
 */
package com.velnerio.desktop.sales

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.XCell
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.DetailRow
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.ExcelSave
import com.velnerio.desktop.ui.ExportResultBanner
import com.velnerio.desktop.ui.FileDropBox
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.SaveDialog
import com.velnerio.desktop.ui.SearchBox
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.pdf.PdfPrint
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.desktop.ui.table.TableLogic
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Formats a zoned time to minute precision; stamp converts to KST first, so the same instant
 * prints the same wall time whatever the machine's own zone is.
 */
private val StampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** 시각(millis)을 한국시간(KST) 'yyyy-MM-dd HH:mm' 으로. 없거나 0 이하면 빈 문자열. */
internal fun stamp(millis: Long?): String =
    if (millis == null || millis <= 0L) "" else StampFormat.format(
        Instant.ofEpochMilli(millis).atZone(KST),
    )

/** 계약일이 주어진 기간에 드는지 — '이번 달/지난 달/이번 해/전체'. */
fun inPeriod(day: LocalDate?, period: ContractPeriod, today: LocalDate): Boolean =
    when (period) {
        // ALL ignores the date, so contracts with no effective date pass only here; every other
        // period requires a non-null day.
        ContractPeriod.ALL -> true
        // The year must match as well, otherwise the same month of an earlier year would count.
        ContractPeriod.THIS_MONTH -> day != null && day.year == today.year && day.month == today.month
        // today.minusMonths(1) supplies both year and month, so month 1 rolls back to month 12 of
        // the previous year; with today in month 1 of year Y, a day in month 12 of year Y-1
        // passes.
        ContractPeriod.LAST_MONTH -> day != null && day.year == today.minusMonths(1).year &&
            day.month == today.minusMonths(1).month
        // Any day of the current calendar year passes, including days later than today.
        ContractPeriod.THIS_YEAR -> day != null && day.year == today.year
    }

/**
 * Owns every contracts-screen state holder and derives the visible rows; ContractsBody and
 * ContractsContent only render and mutate the holders created here.
 */
@Composable
fun ContractsScreen(
    model: ContractsModel,
    context: FeatureContext,
    scanModel: ContractScanModel? = null,
) {
    // Keeps the State object itself rather than its value, because ContractsBody and
    // ContractsContent later read load, items and refreshError from it.
    val state = model.state.collectAsState()
    // True while the scan panel replaces the list; set by a file drop or the toolbar button and
    // cleared by the panel's onClose.
    val scanning = remember { mutableStateOf(false) }
    // Shared by savePdf and printContract so only one PDF job runs at a time; both return early
    // while it is true.
    val pdfBusy = remember { mutableStateOf(false) }
    // Result of the last PDF save or print; null hides the banner row in ContractsContent.
    val pdfMessage = remember { mutableStateOf<PdfMessage?>(null) }
    // Scanning needs a model plus both permissions; the drop box and the toolbar scan button are
    // both gated by this value.
    val canScan = scanModel != null && context.has("contract.write") && context.has("ai.scan")
    // Export, PDF, print, scan and reload coroutines all launch in this scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 검색/정렬은 TableLogic 이 담당한다.
    val query = remember { mutableStateOf("") }
    // Starts on the current month, so the first view shows only this month's contracts.
    val period = remember { mutableStateOf(ContractPeriod.THIS_MONTH) }
    // Payment method code such as CARD or CASH; null means no payment filter.
    val payFilter = remember { mutableStateOf<String?>(null) }
    // Written by the table's onSortChange and used as one of the keys for recomputing visible.
    val sortState = remember { mutableStateOf<SortState?>(null) }
    // Holds row keys from FlexDataTable, here contract ids; exactly one id opens the detail card.
    val selected = remember { mutableStateOf<Set<Any>>(emptySet()) }
    // Toggles the detail card between 420dp and 720dp wide.
    val wide = remember { mutableStateOf(false) }
    // Remembered so the export busy flag and its result banner survive recomposition.
    val excel = remember { ExcelExportState() }
    // Shared by SearchBox and contractsKeyHandler so a shortcut can move focus to the search
    // field.
    val focusRequester = remember { FocusRequester() }

    // Built once, so the column list keeps the same identity for the lifetime of this screen.
    val columns = remember { contractColumns() }
    // Read in KST on every recomposition, so month and year boundaries follow Korean time.
    val today = LocalDate.now(KST)
    val contracts = state.value.items

    // 기간/결제수단 필터를 먼저 좁히고, 그 위에 검색·정렬이 한 번 더 좁힌다.
    val base = remember(contracts, period.value, payFilter.value) {
        // Keeps a contract only if its effective date falls in the period and, when a method is
        // chosen, its paymentMethods contains that code; a contract paid by both CARD and CASH
        // passes either filter.
        contracts.filter {
            inPeriod(it.effectiveDate, period.value, today) &&
                (payFilter.value == null || it.paymentMethods.contains(payFilter.value))
        }
    }
    // Keyed on base alone, so typing in the search box reuses the index; only the period or
    // payment chips, or new data, rebuild it.
    val index = remember(base) { TableLogic.searchIndex(base, columns) }
    // Recomputed when base, query or sort changes; the result is what the table, the totals line,
    // the Excel export and the list PDF all use.
    val visible = remember(base, query.value, sortState.value) {
        TableLogic.view(base, columns, query.value, sortState.value, index)
    }
    // Looked up in the unfiltered items, so a selected contract stays in the detail card even
    // after a filter change hides its row; any selection size other than one closes the card.
    val selectedRow = if (selected.value.size == 1) contracts.firstOrNull { it.id == selected.value.first() } else null
    // Created once per composition of this screen; savePdf and printContract download scans into
    // it and write print files there.
    val contractWorkDir = remember { Files.createTempDirectory("velnerio-pdf").toFile().apply { deleteOnExit() } }

    // Wraps the whole screen so files can be dropped anywhere on it; enabled follows canScan.
    FileDropBox(
        hint = "여기에 놓으면 AI가 계약서를 읽어요",
        enabled = canScan,
        onFiles = { files ->
            // 드롭된 계약서 파일을 읽고, 읽은 행을 볼 수 있게 검수 패널(scanning)을 켜 둔다.
            if (scanModel != null && canScan) {
                // The flag is set inside the coroutine before readContractScan is called, so the
                // panel appears while reading is still in progress.
                scope.launch {
                    scanning.value = true
                    // The panel stays open after reading; only its close button clears the flag.
                    readContractScan(scanModel, files)
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Passes the holders themselves rather than their values, so the body can write filter,
        // selection, sort and scan changes back.
        ContractsBody(
            scope = scope,
            model = model,
            state = state,
            scanModel = scanModel,
            context = context,
            contracts = visible,
            excel = excel,
            columns = columns,
            selectedRow = selectedRow,
            scanning = scanning,
            focusRequester = focusRequester,
            period = period,
            pdfBusy = pdfBusy,
            workDir = contractWorkDir,
            pdfMessage = pdfMessage,
            today = today,
            canScan = canScan,
            payFilter = payFilter,
            query = query,
            selected = selected,
            sortState = sortState,
            wide = wide,
        )
    }
}

/**
 * Card shell for the detail column; the caller chooses width and height through modifier.
 */
@Composable
internal fun ContractDetail(contract: DeskContract, context: FeatureContext, wide: Boolean, onWide: () -> Unit, onPdf: () -> Unit, onPrint: () -> Unit, pdfBusy: Boolean, modifier: Modifier) {
    FlexCard(modifier, 16) {
        // The body lays out inside this card.
        ContractDetailContent(contract, context, pdfBusy, onPdf, onPrint, wide, onWide)
    }
}

/**
 * 접수증(스캔) 보기. 서버에서 받은 스캔 이미지를 보여 주고 줌 확대/축소를 지원한다.
 */
@Composable
internal fun ScanView(photoId: String, context: FeatureContext) {
    // Each holder is keyed on photoId, so opening another contract's scan resets the image to
    // none, the error to none and the zoom to 100%.
    var scanImage by remember(photoId) { mutableStateOf<ImageBitmap?>(null) }
    var scanError by remember(photoId) { mutableStateOf<String?>(null) }
    // Zoom factor relative to fit-to-width; 1 means the image is exactly as wide as the available
    // space.
    var zoom by remember(photoId) { mutableFloatStateOf(1f) }

    // Restarts when photoId changes, cancelling any download or decode still running for the
    // previous scan.
    LaunchedEffect(photoId) {
        val bytes = downloadScan(context.client, photoId)
        context.checked(bytes)
        // An Err shows its message and leaves the image null; an Ok is decoded.
        when (bytes) {
            is ServerResult.Err -> scanError = bytes.error.message
            is ServerResult.Ok -> {
                // 받은 데이터를 백그라운드에서 이미지로 디코드한다.
                scanImage = runCatching { withContext(Dispatchers.Default) { decodeScanImage(bytes) } }
                    .getOrElse {
                        // Any exception from decoding ends here, so an unreadable file shows this
                        // message instead of an endless spinner.
                        scanError = "그림을 열 수 없어요."
                        null
                    }
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("스캔", style = MaterialTheme.typography.titleSmall, color = FlexColors.Grey900, modifier = Modifier.weight(1f))
        // Divides by 1.25 and never goes below 1, so from 1.5625 one click gives 1.25 and the next
        // gives 1. The button is disabled at 1 and while no image is loaded.
        LinkButton("−", { zoom = (zoom / 1.25f).coerceAtLeast(1f) }, enabled = scanImage != null && zoom > 1f)
        // Truncates to a whole percent: 1.25 shows 125% and 1.5625 shows 156%.
        Text("${(zoom * 100).toInt()}%", style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey600)
        // Multiplies by 1.25 up to a cap of 6: eight clicks from 1 reach about 5.96, and the ninth
        // would give about 7.45, so it stops at 6 (600%).
        LinkButton("+", { zoom = (zoom * 1.25f).coerceAtMost(6f) }, enabled = scanImage != null)
    }

    // Copied to locals so the when branches can smart-cast; delegated state properties cannot be
    // smart-cast.
    val img = scanImage
    val err = scanError
    // The order matters: the error comes first, then a spinner while there is no image, then the
    // viewer.
    when {
        err != null -> Banner(err, Tone.Error)
        img == null -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = FlexColors.Blue500)
        }
        else -> {
            // Fixed 560dp viewport; ScanViewContent reads its maxWidth to size the image.
            BoxWithConstraints(Modifier.fillMaxWidth().height(560.dp)) {
                ScanViewContent(img, zoom)
            }
        }
    }
}

// Member list with search, sort and main-pro filter; the visible rows are shown behind the load gate.
@Composable
fun MembersScreen(
    model: MembersModel,
    context: FeatureContext,
) {
    // Kept as State so membersScreenContent can read items and refreshError itself.
    val membersState = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // Id of the selected main pro; null shows all members.
    val pro = remember { mutableStateOf<String?>(null) }
    val sort = remember { mutableStateOf<SortState?>(null) }
    // Holds member ids produced by membersScreenRowKey; the table allows only one selected row.
    val selected = remember { mutableStateOf<Set<Any>>(emptySet()) }
    val xls = remember { ExcelExportState() }
    val focus = remember { FocusRequester() }
    val columns = remember { memberColumns() }

    val data = membersState.value.items
    // Distinct main pros of the loaded members, deduplicated by id and sorted by name; members
    // without a main pro add nothing. Feeds the pro chip row.
    val pros = remember(data) { data.mapNotNull { it.mainPro }.distinctBy { it.id }.sortedBy { it.name } }
    val base = remember(data, pro.value) {
        // Once a pro is chosen, a member with no main pro is hidden, because a null id never
        // equals the chosen id.
        data.filter { pro.value == null || it.mainPro?.id == pro.value }
    }
    // Rebuilt only when the pro filter or the data changes, not while typing.
    val index = remember(base) { TableLogic.searchIndex(base, columns) }
    // Rows after the pro filter, the search and the sort, in the order the table shows them.
    val rows = remember(base, query.value, sort.value) {
        TableLogic.view(base, columns, query.value, sort.value, index)
    }
    // Remembered against scope and model so LoadGate receives the same lambda across
    // recompositions; each call launches a new loadMembers coroutine.
    val retry: () -> Unit = remember(scope, model) { { scope.launch { loadMembers(model) } } }

    // Passes the holders down; membersScreenContent writes query, pro, selection and sort back
    // through them.
    LoadGate(membersState.value.load, retry) {
        membersScreenContent(context, scope, xls, rows, columns, focus, pros, pro, query, membersState, selected, sort)
    }
}

/** 표에 보이는 계약을 엑셀로 내보낸다(끝 줄은 건수와 금액 합계). */
internal fun doContractsExport(
    ctx: FeatureContext,
    scope: CoroutineScope,
    visible: List<DeskContract>,
    export: ExcelExportState,
    columns: List<TableColumn<DeskContract>>,
    period: MutableState<ContractPeriod>,
) {
    // Returns before launching anything, so without export permission no busy state or banner
    // appears.
    if (!ctx.canExport) return
    scope.launch {
        // Summed from the rows visible at call time; a null amount adds 0, so amounts 100000, null
        // and 50000 total 150000.
        val amountSum = visible.sumOf { it.amount ?: 0L }
        export.export(fileBase = "계약 목록", title = "계약 목록") {
            // The sheet title appends the current period's label to the fixed list name.
            val title = "계약 목록 · ${currentPeriod(period).label}"
            // Builds one sheet. totalsRow's four cells line up with the first four columns of
            // contractColumns (date, name, phone, amount), so the count sits under the date and
            // the sum under the amount. Reordering those columns would misplace them.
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
    // The busy check comes first, so a second click while a job runs opens no dialog.
    if (!ctx.canExport || isPdfBusy(pdfBusy)) return
    // A single contract takes ContractPdfs' file name; the list uses today's ISO date with the
    // dashes removed, which gives an eight-digit stamp.
    val defaultName = contract?.let(ContractPdfs::contractFileName)
        ?: "회원계약목록_${today.toString().replace("-", "")}.pdf"
    // Cancelling the dialog returns here before the busy flag is set, so nothing needs undoing.
    val target = SaveDialog.pick("PDF로 저장", defaultName, "pdf") ?: return
    // Set before launching so the buttons disable at once rather than when the coroutine first
    // runs.
    setPdfBusy(pdfBusy, true)
    scope.launch {
        val message = try {
            // With a contract, its scan is fetched into workDir first, and a null workDir throws
            // here and ends in the failure message. Without a contract, the visible rows become a
            // list PDF whose note joins the period label, the method label and a non-blank query
            // with " · ".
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
            // Writes to the picked path; the returned document's page count goes into the success
            // text.
            val document = ContractPdfs.write(spec, target)
            // The open call runs inside the same try, so an exception there also produces the
            // failure message.
            PdfPrint.open(target)
            PdfMessage("PDF로 저장했어요: ${target.name} (${document.pages}쪽)", target, failed = false)
        } catch (_: Exception) {
            // Any exception yields this text with no file, so the banner offers no folder link.
            PdfMessage(
                "PDF를 만들지 못했어요. 같은 이름의 파일이 열려 있으면 닫고 다시 해 주세요.",
                null,
                failed = true,
            )
        } finally {
            // Runs on success and failure alike, so the busy flag is cleared before the message is
            // set.
            setPdfBusy(pdfBusy, false)
        }
        // Replaces whatever banner the previous save or print left.
        setPdfMessage(pdfMessage, message)
    }
}

// Contract printing and member export actions, plus small state accessors for
// the scan and members screens. Declared further down in this file:
//   fun isPdfBusy(pdfBusy: MutableState<Boolean>): Boolean
//   fun setPdfBusy(pdfBusy: MutableState<Boolean>, value: Boolean)
//   fun setPdfMessage(pdfMessage: MutableState<PdfMessage?>, message: PdfMessage?)

/** 인쇄 — 계약서 PDF를 만들어 프린터로 보낸다. */
internal fun printContract(
    context: FeatureContext, scope: CoroutineScope, pdfBusy: MutableState<Boolean>, workDir: File?,
    pdfMessage: MutableState<PdfMessage?>, contract: DeskContract
) {
    // Same guards as savePdf, and the same busy flag, so a save and a print never overlap.
    if (!context.canExport || isPdfBusy(pdfBusy)) return
    setPdfBusy(pdfBusy, true)
    scope.launch {
        val msg: PdfMessage? = try {
            // Named from the first eight characters of the id (the whole id if it is shorter)
            // inside workDir, so printing the same contract again reuses its earlier file name.
            val pdf = File(workDir, "print_" + contract.id.take(8) + ".pdf")
            // Downloads the scan into workDir; a null workDir fails at the !! and lands in the
            // catch.
            val content = ContractPdfs.scanFile(context.client, contract, workDir!!)
            val spec = ContractPdfs.contract(contract, content)
            ContractPdfs.write(spec, pdf)
            // Printing runs on the IO dispatcher; the returned flag chooses between a confirmation
            // and no message.
            val ok = withContext(Dispatchers.IO) { printContractPdf(pdf, contract) }
            if (ok) {
                PdfMessage("인쇄를 보냈어요.")
            } else {
                // null clears any earlier banner, because ContractsContent shows the banner row
                // only for a non-null message.
                null
            }
        } catch (e: Exception) {
            // Every exception, whether from the download, the PDF writing or the printing, maps to
            // this one printer message.
            PdfMessage("인쇄하지 못했어요. 프린터 연결을 확인해 주세요.", failed = true)
        } finally {
            setPdfBusy(pdfBusy,false)
        }
        // A null message comes from printContractPdf returning false and is passed on as-is rather than
        // treated as an error.
        setPdfMessage(pdfMessage, msg)
    }
}

/**
 * Thin read and write wrappers over the scan view's image, error and zoom holders.
 */
private fun scanImage(state: MutableState<ImageBitmap?>): ImageBitmap? {
    return state.value
}

private fun setScanImage(state: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    state.value = bitmap
}

private fun scanError(state: MutableState<String?>): String? {
    return state.value
}

private fun setScanError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun scanZoom(state: MutableFloatState): Float {
    return state.floatValue
}

private fun setScanZoom(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * Thin read and write wrappers over the members screen's holders.
 */
private fun membersState(state: State<ListState<DeskMember>>): ListState<DeskMember> {
    return state.value
}

private fun membersQuery(state: MutableState<String>): String {
    return state.value
}

private fun setMembersQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun membersPro(state: MutableState<String>): String {
    return state.value
}

private fun setMembersPro(state: MutableState<String>, value: String) {
    state.value = value
}

private fun membersSort(state: MutableState<SortState>): SortState {
    return state.value
}

private fun setMembersSort(state: MutableState<SortState>, value: SortState) {
    state.value = value
}

private fun membersSelection(state: MutableState<Set<Any>>): Set<Any> {
    return state.value
}

private fun setMembersSelection(state: MutableState<Set<Any>>, value: Set<Any>) {
    state.value = value
}

/** 현재 화면의 회원 목록을 엑셀로 내보낸다. */
internal fun doMembersExport(
    context: FeatureContext, scope: CoroutineScope, export: ExcelExportState,
    visible: List<DeskMember>, columns: List<TableColumn<DeskMember>>
) {
    // Does nothing without export permission.
    if (!context.canExport) return
    scope.launch {
        export.export("회원 목록", "회원 목록") {
            // Exports exactly the rows currently visible, in their on-screen order, with no totals
            // row.
            listOf(TableLogic.toSheet("회원", "회원 목록", visible, columns))
        }
    }
}

// Lambda helpers for the member detail panel and the contract table columns, plus the
// contract screen callbacks that update state, start a scan, or save and print a contract.
private fun readDetail(detail: MutableState<MemberDetail?>): MemberDetail? = detail.value

/**
 * Writers for the member detail and detail error holders.
 */
private fun writeDetail(detail: MutableState<MemberDetail?>, it: MemberDetail?) {
    detail.value = it
}

private fun readDetailError(error: MutableState<String?>): String? = error.value

private fun writeDetailError(error: MutableState<String?>, it: String?) {
    error.value = it
}

/**
 * Reads the current refresh counter from its State.
 */
private fun readRefreshTick(tick: State<Int>): Int = tick.value

/**
 * The table text is the ISO date or empty, sorting uses the LocalDate itself and Excel gets a date
 * cell, so a null date stays blank in all three.
 */
private fun contractEffectiveDate(c: DeskContract): String = c.effectiveDate?.toString().orEmpty()
private fun contractEffectiveDateSort(c: DeskContract): Comparable<*>? = c.effectiveDate
private fun contractEffectiveDateCell(c: DeskContract): XCell = c.effectiveDate?.let { XCell.Date(it) } ?: XCell.Empty

/**
 * The name is used as is for both display and sorting.
 */
private fun contractName(c: DeskContract): String = c.name
private fun contractNameSort(c: DeskContract): Comparable<*> = c.name

/**
 * Displays the formatted phone but sorts by the raw value, so formatting characters do not affect
 * the order.
 */
private fun contractPhone(c: DeskContract): String = KoreanFormat.phone(c.phone)
private fun contractPhoneSort(c: DeskContract): Comparable<*>? = c.phone

/**
 * The amount text goes through KoreanFormat.number, while the sort key and the Excel cell keep the
 * raw Long, so amounts sort by value rather than as text.
 */
private fun contractAmount(c: DeskContract): String = c.amount?.let { KoreanFormat.number(it) }.orEmpty()
private fun contractAmountSort(c: DeskContract): Comparable<*>? = c.amount
private fun contractAmountCell(c: DeskContract): XCell =
    c.amount?.let { XCell.Num(it, NumFormat.Integer) } ?: XCell.Empty

/**
 * The payment and join-route columns sort by the same text they display.
 */
private fun contractPayment(c: DeskContract): String = SalesText.payment(c)
private fun contractPaymentSort(c: DeskContract): Comparable<*> = SalesText.payment(c)
private fun contractJoinRoutes(c: DeskContract): String = SalesText.joinRoutes(c)
private fun contractJoinRoutesSort(c: DeskContract): Comparable<*> = SalesText.joinRoutes(c)
/**
 * Newlines become spaces so notes stay on one table line.
 */
private fun contractNotes(c: DeskContract): String = c.notes.replace('\n', ' ')
private fun contractScan(c: DeskContract): String = if (c.photoId != null) "있음" else ""
/**
 * Rows with a scan get 0 and so come before rows without one when sorted ascending.
 */
private fun contractScanSort(c: DeskContract): Comparable<*> = if (c.photoId != null) 0 else 1
/**
 * A missing author shows and sorts as empty text.
 */
private fun contractCreatedBy(c: DeskContract): String = c.createdByName.orEmpty()
private fun contractCreatedBySort(c: DeskContract): Comparable<*> = c.createdByName.orEmpty()

/**
 * Sets scanning synchronously before reading starts, so the panel opens at once; does nothing
 * without a model or the permission.
 */
private fun scanPickedFiles(
    scanModel: ContractScanModel?,
    canScanContracts: Boolean,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    pickedFiles: List<File>,
) {
    // Returns before touching the scanning flag when there is no model.
    val model = scanModel ?: return
    if (!canScanContracts) return
    scanning.value = true
    scope.launch { model.read(pickedFiles) }
}

/**
 * One-line setters shaped to fit callback parameters.
 */
private fun selectPeriod(period: MutableState<ContractPeriod>, p: ContractPeriod) { period.value = p }
private fun selectMethod(method: MutableState<String?>, v: String?) { method.value = v }
private fun changeQuery(query: MutableState<String>, v: String) { query.value = v }
/**
 * The row key is the contract id, the same value the selection set stores.
 */
private fun contractRowKey(item: DeskContract): Any? = item.id
private fun changeSelection(selected: MutableState<Set<Any>>, next: Set<Any>) { selected.value = next }
private fun changeSort(sort: MutableState<SortState?>, next: SortState) { sort.value = next }

/**
 * Adapter that takes the picked contract first and forwards to savePdf with a non-null workDir.
 */
private fun savePickedPdf(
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

/**
 * Same adapter shape for printContract.
 */
private fun printPicked(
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
    TableColumn("date", "계약일", 110.dp, text = ::contractEffectiveDate, sortKey = ::contractEffectiveDateSort, excel = ::contractEffectiveDateCell, excelWidth = 13),
    TableColumn("name", "이름", 100.dp, text = ::contractName, sortKey = ::contractNameSort, excelWidth = 10),
    TableColumn("phone", "연락처", 130.dp, text = ::contractPhone, sortKey = ::contractPhoneSort, excelWidth = 15),
    TableColumn("amount", "금액(원)", 110.dp, align = TextAlign.End, text = ::contractAmount, sortKey = ::contractAmountSort, excel = ::contractAmountCell, excelWidth = 13),
    TableColumn("payment", "결제방식", 200.dp, text = ::contractPayment, sortKey = ::contractPaymentSort, excelWidth = 22),
    TableColumn("join", "가입경로", 130.dp, text = ::contractJoinRoutes, sortKey = ::contractJoinRoutesSort, excelWidth = 14),
    TableColumn("notes", "특이사항", 200.dp, text = ::contractNotes, excelWidth = 28),
    TableColumn("scan", "스캔", 60.dp, text = ::contractScan, sortKey = ::contractScanSort, excelWidth = 7),
    TableColumn("by", "작성", 100.dp, text = ::contractCreatedBy, sortKey = ::contractCreatedBySort, excelWidth = 10),
)

/**
 * Draws the contracts toolbar, totals line, banners, table and detail card from the holders passed
 * in; every action arrives as a lambda built in ContractsBody.
 */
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
        // Returning early leaves the toolbar and table out of composition while scanning; onClose
        // brings them back with the filters intact, because the holders live in ContractsScreen.
        ContractScanPanel(scanModel, context, onClose = { scanning.value = false })
        return
    }
    // onPreviewKeyEvent lets the shortcut handler see keys before focused children such as the
    // search box consume them.
    Column(
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent(onKeys),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // One chip per ContractPeriod entry, in declaration order.
            ChipRow(
                items = ContractPeriod.entries.map { it to it.label },
                selected = period.value,
                onSelect = { period.value = it },
            )
            // null leads the list as the all-methods chip; the four codes match those used in the
            // totals line below.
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
            Spacer(Modifier.weight(1f))
            SearchBox(query.value, { query.value = it }, placeholder = "검색 (Ctrl+F): 이름·번호·메모", focusRequester = searchFocus)
            if (context.canExport) {
                // The label switches to a busy text and the button disables while an export runs.
                SecondaryButton(
                    text = if (export.busy) "만드는 중…" else "엑셀로 내보내기 (Ctrl+E)",
                    onClick = exportExcel,
                    enabled = !export.busy,
                )
            }
            if (context.canExport) {
                // Passes null so savePdf builds a list PDF; disabled while a job is busy or when
                // no row is visible.
                SecondaryButton(
                    text = "목록 PDF",
                    onClick = { savePdf(null) },
                    enabled = !pdfBusy.value && visible.isNotEmpty(),
                )
            }
            if (canScan) {
                // Opens the scan panel without files, unlike a file drop, which also starts
                // reading.
                SecondaryButton("사진·PDF로 추가 (AI)", onClick = { scanning.value = true })
            }
        }
        // 필터 결과의 건수·금액 합계 한 줄.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null amount counts as 0 in the total.
            val total = visible.sumOf { it.amount ?: 0L }
            // 결제방식별 합 — 카드·현금·이체·기타 순, 합이 0이면 생략. 결제방식이 하나뿐인 계약은
            // 전액을, 그 밖에는 [paymentAmounts]의 해당 몫을 더한다.
            val byMethod = listOf("CARD", "CASH", "TRANSFER", "OTHER").mapNotNull { m ->
                val sum = visible.sumOf { c ->
                    if (c.paymentMethods == listOf(m)) {
                        // Only an exact one-element list matches: a 300000 contract paid by [CARD]
                        // adds its full 300000 to the card sum.
                        c.amount ?: 0L
                    } else {
                        // Other contracts add their recorded share: with CARD 200000 and CASH
                        // 100000, each sum grows by its own share, and a missing key adds 0.
                        c.paymentAmounts[m] ?: 0L
                    }
                }
                // A zero sum gives null and drops out of mapNotNull.
                sum.takeIf { it > 0 }?.let { "${SalesText.method(m)} ${KoreanFormat.won(it)}" }
            }
            Text(
                text = buildString {
                    append(visible.size)
                    append("건 · ")
                    append(KoreanFormat.won(total))
                    // The bracketed breakdown is left out entirely when no method has a positive
                    // sum.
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
        // A refresh error leaves the loaded list on screen and only adds this warning.
        state.value.refreshError?.let {
            Banner("새 내용을 받지 못했어요: $it", Tone.Warning)
        }
        ExportResultBanner(export)
        // PDF 저장 결과 배너 — 실패는 오류, 성공은 안내. 파일이 있으면 폴더 열기를 함께 둔다.
        pdfMessage.value?.let { msg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Failed messages use the error tone, all others the info tone.
                Banner(
                    text = msg.text,
                    tone = if (msg.failed) Tone.Error else Tone.Info,
                    modifier = Modifier.weight(1f),
                )
                // Only a successful save carries a file, so print results and failures offer no
                // folder link.
                msg.file?.let { f -> LinkButton("폴더 열기", onClick = { ExcelSave.openFolder(f) }) }
                // Closing sets the holder to null, which removes the whole banner row.
                LinkButton("닫기", onClick = { pdfMessage.value = null })
            }
        }
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows the filtered and sorted rows and writes selection and sort back to the
            // screen's holders. The empty text checks the unfiltered items to tell "no contracts
            // at all" apart from "none match".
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
            // picked is non-null only when exactly one id is selected.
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

// Body of the contracts screen's file drop box: the list is shown behind a load gate
// whose retry reloads the model in the screen's coroutine scope.
@Composable
internal fun BoxScope.ContractsBody(
    scope: CoroutineScope,
    model: ContractsModel,
    state: State<ListState<DeskContract>>,
    scanModel: ContractScanModel?,
    context: FeatureContext,
    contracts: List<DeskContract>,
    excel: ExcelExportState,
    columns: List<TableColumn<DeskContract>>,
    selectedRow: DeskContract?,
    scanning: MutableState<Boolean>,
    focusRequester: FocusRequester,
    period: MutableState<ContractPeriod>,
    pdfBusy: MutableState<Boolean>,
    workDir: File,
    pdfMessage: MutableState<PdfMessage?>,
    today: LocalDate,
    canScan: Boolean,
    payFilter: MutableState<String?>,
    query: MutableState<String>,
    selected: MutableState<Set<Any>>,
    sortState: MutableState<SortState?>,
    wide: MutableState<Boolean>,
) {
    val load = state.value.load
    // The reload runs in the screen's coroutine scope, not in a scope tied to this gate.
    LoadGate(load = load, onRetry = { scope.launch { loadContracts(model) } }) {
        // All action lambdas are built here from the same holders and workDir, so the shortcuts,
        // the toolbar buttons and the detail card share one busy flag and one message.
        ContractsContent(
            scanModel, context, contracts, excel, columns, selectedRow, scanning, focusRequester, period, pdfBusy, pdfMessage,
            canScan = canScan, method = payFilter, query = query, state = state, selection = selected, sort = sortState, wide = wide,
            onKeys = contractsKeyHandler(selectedRow, focusRequester, context, scope, contracts, excel, columns, period, pdfBusy, workDir, pdfMessage),
            exportExcel = contractsExportAction(context, scope, contracts, excel, columns, period),
            savePdf = { c -> savePdf(context, today, scope, pdfBusy, workDir, contracts, period, payFilter, query, pdfMessage, c) },
            printContract = { c -> printContract(context, scope, pdfBusy, workDir, pdfMessage, c) },
        )
    }
}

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
    // Scrolls vertically so long notes and the scan fit inside the card's fixed height.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("계약서", style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900,
                modifier = Modifier.weight(1f))
            // The PDF and print links appear only with export permission and disable together
            // while a job runs.
            if (context.canExport) {
                LinkButton(
                    if (pdfBusy) "만드는 중…" else "PDF로 저장",
                    onClick = onPdf, enabled = !pdfBusy,
                )
                LinkButton("인쇄 (Ctrl+P)", onClick = onPrint, enabled = !pdfBusy)
            }
            // The wide toggle matters only for the scan, so it is offered only when the contract
            // has one.
            if (contract.photoId != null) {
                LinkButton(if (wide) "작게 보기" else "크게 보기", onClick = onWide)
            }
        }
        Spacer(Modifier.height(8.dp))
        DetailRow("이름", contract.name)
        DetailRow("연락처", KoreanFormat.phone(contract.phone))
        DetailRow("계약일", contract.effectiveDate?.let { "$it" } ?: "")
        DetailRow("금액", KoreanFormat.won(contract.amount))
        DetailRow("결제방식", SalesText.payment(contract))
        DetailRow("가입경로", SalesText.joinRoutes(contract))
        DetailRow("특이사항", contract.notes)
        // Joins the author and the creation stamp with " · ", dropping whichever is missing; stamp
        // returns empty text for a null or non-positive time.
        DetailRow(
            "작성",
            listOfNotNull(contract.createdByName, stamp(contract.createdAt).takeIf { it.isNotEmpty() })
                .joinToString(" · "),
        )
        // Any entry in needsCheck shows the same single warning.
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

/**
 * Sizes the image to the box width times zoom, keeping the bitmap's aspect ratio.
 */
@Composable
internal fun BoxWithConstraintsScope.ScanViewContent(bitmap: ImageBitmap, zoom: Float) {
    val w = maxWidth * zoom
    // At maxWidth 400dp and zoom 1.5 the width is 600dp; a 1000x1400 bitmap then gets 600 × 1.4 =
    // 840dp of height. coerceAtLeast(1) avoids dividing by a zero width.
    val h = w * (bitmap.height.toFloat() / bitmap.width.coerceAtLeast(1))
    // Scrolls in both directions when the zoomed image exceeds the viewport; the image is sized
    // explicitly from the available width and its aspect ratio.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
        Image(bitmap, contentDescription = "계약서 스캔", modifier = Modifier.size(w, h))
    }
}

/**
 * Member column accessors: display text, plus sort keys that mostly use the raw values.
 */
private fun memberName(it: DeskMember): String = it.name
private fun memberNameSort(it: DeskMember): Comparable<*> = it.name
private fun memberPhone(it: DeskMember): String = KoreanFormat.phone(it.phone)
private fun memberPhoneSort(it: DeskMember): Comparable<*> = it.phone
/**
 * A member with no main pro shows empty text and sorts by null.
 */
private fun memberProName(it: DeskMember): String = it.mainPro?.name ?: ""
private fun memberProNameSort(it: DeskMember): Comparable<*>? = it.mainPro?.name
private fun memberLevel(it: DeskMember): String = SalesText.level(it.level)
private fun memberLevelSort(it: DeskMember): Comparable<*> = SalesText.level(it.level)
private fun memberContractCount(it: DeskMember): String = it.contractCount.toString()
private fun memberContractCountSort(it: DeskMember): Comparable<*> = it.contractCount
/**
 * The count is written to Excel as a numeric cell.
 */
private fun memberContractCountCell(it: DeskMember): XCell = XCell.Num(it.contractCount.toDouble(), NumFormat.Integer)
private fun memberLastLesson(it: DeskMember): String = it.lastLessonDate ?: ""
private fun memberLastLessonSort(it: DeskMember): Comparable<*>? = it.lastLessonDate
/**
 * The next booking uses the same KST stamp and is empty when absent; sorting uses the raw millis.
 */
private fun memberNextBooking(it: DeskMember): String = stamp(it.nextBookingAt)
private fun memberNextBookingSort(it: DeskMember): Comparable<*>? = it.nextBookingAt
private fun memberLinked(it: DeskMember): String = if (it.linked) "연결됨" else ""
/**
 * Linked members get 0 and so come first when sorted ascending.
 */
private fun memberLinkedSort(it: DeskMember): Comparable<*> = if (it.linked) 0 else 1
private fun memberNotes(it: DeskMember): String = it.notes.replace('\n', ' ')

// Column definitions for the member table: display text, sort key and export width per column.
fun memberColumns(): List<TableColumn<DeskMember>> = listOf(
    TableColumn("name", "이름", 110.dp, text = ::memberName, sortKey = ::memberNameSort, excelWidth = 10),
    TableColumn("phone", "연락처", 130.dp, text = ::memberPhone, sortKey = ::memberPhoneSort, excelWidth = 15),
    TableColumn("pro", "담당 프로", 110.dp, text = ::memberProName, sortKey = ::memberProNameSort, excelWidth = 10),
    TableColumn("level", "레벨", 80.dp, text = ::memberLevel, sortKey = ::memberLevelSort, excelWidth = 8),
    TableColumn("contracts", "계약 수", 80.dp, align = TextAlign.End, text = ::memberContractCount, sortKey = ::memberContractCountSort,
        excel = ::memberContractCountCell, excelWidth = 8),
    TableColumn("lastLesson", "최근 레슨", 110.dp, text = ::memberLastLesson, sortKey = ::memberLastLessonSort, excelWidth = 12),
    TableColumn("nextBooking", "다음 예약", 140.dp, text = ::memberNextBooking, sortKey = ::memberNextBookingSort, excelWidth = 17),
    TableColumn("linked", "앱 가입", 80.dp, text = ::memberLinked, sortKey = ::memberLinkedSort, excelWidth = 8),
    TableColumn("notes", "메모", 200.dp, text = ::memberNotes, excelWidth = 24),
)
/**
 * Setters shaped for the filter and table callbacks.
 */
private fun proCallback(pro: MutableState<String?>, it: String?) { pro.value = it }
private fun queryCallback(query: MutableState<String>, it: String) { query.value = it }
private fun memberIdKey(it: DeskMember): Any = it.id
private fun selectionCallback(selection: MutableState<Set<Any>>, it: Set<Any>) { selection.value = it }
private fun sortCallback(sort: MutableState<SortState>, it: SortState) { sort.value = it }

// ═════════════════════════════════════════════════════════════════
//  MemberDetailPane — the member detail card body
// ═════════════════════════════════════════════════════════════════

/**
 * The body of the member detail card: an error banner, a spinner while the detail
 * is loading, or the member's fields followed by their contracts and lessons.
 */
@Composable
internal fun MemberDetailPane(
    selected: MemberDetail?,
    error: String?,
) {
    // The error takes priority; a null detail without an error means the detail is still loading.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (error != null) {
            Banner(error, Tone.Error)
        } else if (selected == null) {
            Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FlexColors.Blue500)
            }
        } else {
            val member = selected.member
            Text(
                member.name,
                color = FlexColors.Grey900,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            DetailRow("연락처", KoreanFormat.phone(member.phone))
            // Shows a fixed text when the member has no main pro.
            DetailRow("담당 프로", member.mainPro?.name ?: "없음")
            DetailRow("레벨", SalesText.level(member.level))
            DetailRow("앱 가입", if (member.linked) "연결됨" else "아직 연결 안 됨")
            DetailRow("최근 레슨", member.lastLessonDate ?: "")
            DetailRow("다음 예약", stamp(member.nextBookingAt))
            DetailRow("메모", member.notes)
            Spacer(Modifier.height(12.dp))
            // Contracts; a null list means they may not be viewed.
            Text("계약", color = FlexColors.Grey900, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            when {
                // The order decides: a contracts error shows even when a list is also present.
                selected.contractsError != null ->
                    Banner(selected.contractsError, Tone.Error)
                selected.contracts == null ->
                    Text("계약을 볼 권한이 없어요.", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
                selected.contracts.isEmpty() ->
                    Text("계약이 없어요.", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
                else -> selected.contracts.forEach { contract ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(28.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(contract.effectiveDate?.toString().orEmpty(), Modifier.width(100.dp),
                            color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
                        Text(KoreanFormat.won(contract.amount), Modifier.width(110.dp),
                            color = FlexColors.Grey900, style = MaterialTheme.typography.bodyMedium)
                        Text(SalesText.payment(contract), color = FlexColors.Grey600,
                            style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Recent lessons.
            Text("레슨 (지난 30일 ~ 다음 31일)", color = FlexColors.Grey900, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            // Same null, empty and rows pattern as the contracts; a null list shows lessonsNote,
            // or nothing when that is null too.
            val lessons = selected.lessons
            if (lessons == null) {
                Text(selected.lessonsNote ?: "", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
            } else if (lessons.isEmpty()) {
                Text("이 기간에 레슨이 없어요.", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
            } else lessons.forEach { b ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stamp(b.startAt), Modifier.width(140.dp),
                        color = FlexColors.Grey900, style = MaterialTheme.typography.bodyMedium)
                    Text(SalesText.bookingStatus(b.status), Modifier.width(90.dp),
                        color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
                    Text(b.proName, color = FlexColors.Grey600, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Loads one member's details and shows them in a card. */
@Composable
internal fun MemberDetailPanel(
    memberId: String, context: FeatureContext,
    modifier: Modifier,
) {
    // Remembered without keys, so one loader serves every member this panel shows.
    val loader = remember {
        MemberDetailLoader(context.client, context.checked)
    }
    // remember(memberId) so switching to a different member starts with
    // empty detail and error state.
    val detail = remember(memberId) { mutableStateOf<MemberDetail?>(null) }
    val error = remember(memberId) { mutableStateOf<String?>(null) }

    // Re-load each time the selected member changes and on every refresh tick.
    val refreshTick by context.refreshTick.collectAsState()
    // A tick change reloads without clearing the detail, so the old data stays visible until the
    // new result arrives; a member change starts from the spinner because its holders were reset.
    LaunchedEffect(memberId, refreshTick) {
        // Contracts are requested only with contract.read, lessons with either lesson.read or
        // lesson.manage.all.
        val (loaded, loadError) = loader.load(
            memberId,
            context.has("contract.read"),
            context.has("lesson.read") || context.has("lesson.manage.all"),
        )
        // Both values are written together, so each result replaces the previous detail and the
        // previous error at once.
        detail.value = loaded
        error.value = loadError
    }

    FlexCard(modifier, 16) {
        // The panel handles the error and loading cases itself, so MemberDetailPane is reached
        // only with a detail and a null error.
        if (error.value != null) {
            Box(Modifier.fillMaxWidth()) { Text(error.value!!, color = MaterialTheme.colorScheme.error) }
        } else if (detail.value == null) {
            Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = FlexColors.Blue500) }
        } else {
            MemberDetailPane(detail.value, error.value)
        }
    }
}

// ── Contracts screen ───────────────────────────────────────


// Small read/write helpers for the state holders of the ContractsScreen composable.
private fun readContractsState(s: State<ListState<DeskContract>>) = s.value
private fun readScanning(v: MutableState<Boolean>) = v.value
private fun writeScanning(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }
/**
 * Used by savePdf and printContract to guard against overlapping jobs and to clear the flag
 * afterwards.
 */
internal fun isPdfBusy(v: MutableState<Boolean>) = v.value
internal fun setPdfBusy(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }
private fun readPdfMessage(v: MutableState<PdfMessage?>) = v.value
internal fun setPdfMessage(v: MutableState<PdfMessage?>, nv: PdfMessage?) { v.value = nv }
/**
 * queryText, currentPeriod and methodText supply the list PDF's filter note and the export title.
 */
internal fun queryText(v: MutableState<String>) = v.value
private fun writeQuery(v: MutableState<String>, nv: String) { v.value = nv }
internal fun currentPeriod(v: MutableState<ContractPeriod>) = v.value
private fun writePeriod(v: MutableState<ContractPeriod>, nv: ContractPeriod) { v.value = nv }
internal fun methodText(v: MutableState<String?>) = v.value
private fun writeMethod(v: MutableState<String?>, nv: String?) { v.value = nv }
private fun readSort(v: MutableState<SortState?>) = v.value
private fun writeSort(v: MutableState<SortState?>, nv: SortState?) { v.value = nv }
private fun readSelection(v: MutableState<Set<Any>>) = v.value
private fun writeSelection(v: MutableState<Set<Any>>, nv: Set<Any>) { v.value = nv }
private fun readWide(v: MutableState<Boolean>) = v.value
private fun writeWide(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }

// Toolbar (pro chips, count, search, export), status banners, then the member
// table with a detail panel beside it.
@Composable
internal fun membersScreenContent(
    context: FeatureContext,
    scope: CoroutineScope,
    export: ExcelExportState,
    visible: List<DeskMember>,
    columns: List<TableColumn<DeskMember>>,
    searchFocus: FocusRequester,
    pros: List<ProRef>,
    proFilter: MutableState<String?>,
    query: MutableState<String>,
    state: State<ListState<DeskMember>>,
    selection: MutableState<Set<Any>>,
    sort: MutableState<SortState?>,
) {
    // Rebuilt when the visible rows change, so a shortcut exports the current rows and not an
    // earlier list.
    val onKey = remember(context, scope, export, visible, columns) {
        membersKeyHandler(searchFocus, context, scope, export, visible, columns)
    }
    Column(
        Modifier.fillMaxSize().onPreviewKeyEvent(onKey),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The pro chips appear only when there are at least two distinct main pros.
            if (pros.size > 1) {
                ChipRow(
                    items = listOf<Pair<String?, String>>(null to "모든 프로") + pros.map { it.id to it.name },
                    selected = proFilter.value,
                    onSelect = remember { { id: String? -> proFilter.value = id } },
                )
            }
            Spacer(Modifier.weight(1f))
            // Number of rows left after the pro filter and the search.
            Text(
                "${visible.size}명",
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.titleSmall,
            )
            SearchBox(
                value = query.value,
                onValueChange = remember { { q: String -> query.value = q } },
                placeholder = "검색 (Ctrl+F): 이름·번호",
                focusRequester = searchFocus,
            )
            if (context.canExport) {
                // onClick is remembered on the same keys as onKey, so the button and the shortcut
                // export the same rows.
                SecondaryButton(
                    if (export.busy) "만드는 중…" else "엑셀로 내보내기 (Ctrl+E)",
                    onClick = remember(context, scope, export, visible, columns) {
                        membersExportAction(context, scope, export, visible, columns)
                    },
                    enabled = !export.busy,
                )
            }
        }
        // The loaded list stays on screen; only this warning is added.
        state.value.refreshError?.let { err ->
            Banner("새 내용을 받지 못했어요: $err", tone = Tone.Warning)
        }
        ExportResultBanner(export)
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Single-select table keyed by member id; its selection and sort write back to the
            // screen's holders.
            FlexDataTable(
                items = visible,
                columns = columns,
                rowKey = remember { { m: DeskMember -> membersScreenRowKey(m) } },
                selection = selection.value,
                onSelectionChange = remember { { keys: Set<Any> -> selection.value = keys } },
                tableId = "members",
                prefs = context.prefs,
                sort = sort.value,
                onSortChange = remember { { next: SortState -> sort.value = next } },
                modifier = Modifier.weight(1f).fillMaxHeight(),
                multiSelect = false,
                emptyText = if (state.value.items.isEmpty()) "아직 회원이 없어요." else "조건에 맞는 회원이 없어요.",
            )
            // The detail panel opens only when exactly one member is selected.
            val single = selection.value.singleOrNull() as? String
            // The cast succeeds because the keys come from membersScreenRowKey as Strings;
            // MemberDetailPanel resets its state whenever this id changes.
            if (single != null) {
                MemberDetailPanel(
                    memberId = single,
                    context = context,
                    modifier = Modifier.width(440.dp).fillMaxHeight(),
                )
            }
        }
    }
}

/**
 * The member id used as row key; it must stay a String for the detail panel's cast.
 */
private fun membersScreenRowKey(m: DeskMember): String = m.id
