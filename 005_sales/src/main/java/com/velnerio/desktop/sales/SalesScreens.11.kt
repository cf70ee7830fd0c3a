package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.feature.FeatureContext
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the contracts screen's file drop box: the list is shown behind a load gate
// whose retry reloads the model in the screen's coroutine scope.
@Composable
private fun BoxScope.ContractsDropContent(
    scope: CoroutineScope,
    model: ContractsModel,
    stateDelegate: State<ListState<DeskContract>>,
    scanModel: ContractScanModel?,
    context: FeatureContext,
    visible: List<DeskContract>,
    export: ExcelExportState,
    columns: List<*>,
    picked: DeskContract?,
    scanningDelegate: MutableState<Boolean>,
    searchFocus: FocusRequester,
    periodDelegate: MutableState<String>,
    pdfBusyDelegate: MutableState<Boolean>,
    workDir: File,
    pdfMessageDelegate: MutableState<String>,
    today: LocalDate,
    canScan: Boolean,
    methodDelegate: MutableState<String>,
    queryDelegate: MutableState<String>,
    selectionDelegate: MutableState<String?>,
    sortDelegate: MutableState<String>,
    wideDelegate: MutableState<Boolean>,
) {
    // Reading the state's value during composition means any change to the load status recomposes
    // this body and updates the gate.
    val load = stateDelegate.value.load
    // Retry re-checks canLoadFromServer only when it runs, so when server loading is unavailable
    // the button does nothing. The reload runs in the screen's coroutine scope, not in a scope
    // tied to this gate.
    LoadGate(load = load, onRetry = { scope.launch { if (model.canLoadFromServer) model.loadFromServer() } }) {
        // The drop box's BoxScope is passed on through the labelled receiver, so the loaded
        // content lays out in that box's scope.
        ContractsLoadedContent(
            scanModel = scanModel,
            context = context,
            box = this@ContractsDropContent,
            scope = scope,
            visible = visible,
            export = export,
            columns = columns,
            picked = picked,
            scanningDelegate = scanningDelegate,
            searchFocus = searchFocus,
            periodDelegate = periodDelegate,
            pdfBusyDelegate = pdfBusyDelegate,
            workDir = workDir,
            pdfMessageDelegate = pdfMessageDelegate,
            today = today,
            canScan = canScan,
            methodDelegate = methodDelegate,
            queryDelegate = queryDelegate,
            stateDelegate = stateDelegate,
            selectionDelegate = selectionDelegate,
            sortDelegate = sortDelegate,
            wideDelegate = wideDelegate,
        )
    }
}
