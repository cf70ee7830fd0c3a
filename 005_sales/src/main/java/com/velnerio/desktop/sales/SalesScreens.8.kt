package com.velnerio.desktop.sales

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.desktop.ui.table.TableLogic
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Contract printing and member export actions, plus small state accessors for
// the scan and members screens. Declared in SalesScreensKt.kt:
//   fun isPdfBusy(pdfBusy: MutableState<Boolean>): Boolean
//   fun setPdfBusy(pdfBusy: MutableState<Boolean>, value: Boolean)
//   fun setPdfMessage(pdfMessage: MutableState<PdfMessage?>, message: PdfMessage?)

/** 인쇄 — 계약서 PDF를 만들어 프린터로 보낸다. */
internal fun printContract(
    context: FeatureContext, scope: CoroutineScope, pdfBusy: MutableState<Boolean>, workDir: File?,
    pdfMessage: MutableState<PdfMessage?>, contract: DeskContract
) {
    // Without export permission, or while a print is running, this does nothing. The busy flag is
    // set before launching so a second click during the suspended work is ignored.
    if (!context.canExport || isPdfBusy(pdfBusy)) return
    setPdfBusy(pdfBusy, true)
    scope.launch {
        val msg: PdfMessage? = try {
            // Uses at most the first 8 characters of the id, so reprinting the same contract
            // reuses the same file.
            val pdf = File(workDir, "print_" + contract.id.take(8) + ".pdf")
            val content = ContractPdfs.scanFile(context.client, contract, workDir!!)
            val spec = ContractPdfs.contract(contract, content)
            ContractPdfs.write(spec, pdf)
            // Sending runs on the IO dispatcher so the blocking printer call stays off the
            // caller's thread.
            val ok = withContext(Dispatchers.IO) { printContractPdf(pdf, contract) }
            if (ok) {
                PdfMessage("인쇄를 보냈어요.")
            } else {
                null
            }
        } catch (e: Exception) {
            PdfMessage("인쇄하지 못했어요. 프린터 연결을 확인해 주세요.", failed = true)
        } finally {
            // Clears busy on success, on a caught failure and on cancellation, so printing is
            // never left blocked. On cancellation the message below is not set.
            setPdfBusy(pdfBusy,false)
        }
        // A null message comes from sendPdf returning false and is passed on as-is rather than
        // treated as an error.
        setPdfMessage(pdfMessage, msg)
    }
}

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
    if (!context.canExport) return
    scope.launch {
        export.export("회원 목록", "회원 목록") {
            // Only the rows passed in as visible are written, in their given order.
            listOf(TableLogic.toSheet("회원", "회원 목록", visible, columns))
        }
    }
}
