package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    learning: Boolean,
    payFilter: MutableState<String?>,
    query: MutableState<String>,
    selected: MutableState<Set<Any>>,
    sortState: MutableState<SortState?>,
    wide: MutableState<Boolean>,
) {
    // Reading the state's value during composition means any change to the load status recomposes
    // this body and updates the gate.
    val load = state.value.load
    // The reload runs in the screen's coroutine scope, not in a scope tied to this gate.
    LoadGate(load = load, onRetry = { scope.launch { loadContracts(model) } }) {
        ContractsContent(
            scanModel, context, contracts, excel, columns, selectedRow, scanning, focusRequester, period, pdfBusy, pdfMessage,
            canScan = learning, method = payFilter, query = query, state = state, selection = selected, sort = sortState, wide = wide,
            onKeys = contractsKeyHandler(selectedRow, focusRequester, context, scope, contracts, excel, columns, period, pdfBusy, workDir, pdfMessage),
            exportExcel = contractsExportAction(context, scope, contracts, excel, columns, period),
            savePdf = { c -> savePdf(context, today, scope, pdfBusy, workDir, contracts, period, payFilter, query, pdfMessage, c) },
            printContract = { c -> printContract(context, scope, pdfBusy, workDir, pdfMessage, c) },
        )
    }
}
