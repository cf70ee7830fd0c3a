package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.FileDropBox
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableLogic
import java.nio.file.Files
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * This screen shows contracts filtered by period and payment method and accepts dropped contract
 * files for scanning.
 */
@Composable
fun ContractsScreen(
    model: ContractsModel,
    context: FeatureContext,
    scanModel: ContractScanModel? = null,
) {
    val state = model.state.collectAsState()
    val scanning = remember { mutableStateOf(false) }
    val pdfBusy = remember { mutableStateOf(false) }
    val pdfMessage = remember { mutableStateOf<PdfMessage?>(null) }
    // Dropping files works only with a scan model and both the write and scan permissions.
    val learning = scanModel != null && context.has("contract.write") && context.has("ai.scan")
    val scope = rememberCoroutineScope()

    // 검색/정렬은 TableLogic 이 담당한다.
    val query = remember { mutableStateOf("") }
    val period = remember { mutableStateOf(ContractPeriod.THIS_MONTH) }
    val payFilter = remember { mutableStateOf<String?>(null) }
    val sortState = remember { mutableStateOf<SortState?>(null) }
    val selected = remember { mutableStateOf<Set<Any>>(emptySet()) }
    val wide = remember { mutableStateOf(false) }
    val excel = remember { ExcelExportState() }
    val focusRequester = remember { FocusRequester() }

    val columns = remember { contractColumns() }
    val today = LocalDate.now(KST)
    val contracts = state.value.items

    // 기간/결제수단 필터를 먼저 좁히고, 그 위에 검색·정렬이 한 번 더 좁힌다.
    val base = remember(contracts, period.value, payFilter.value) {
        contracts.filter {
            inPeriod(it.effectiveDate, period.value, today) &&
                (payFilter.value == null || it.paymentMethods.contains(payFilter.value))
        }
    }
    // The search index depends only on the filtered list, so typing or re-sorting reuses it and
    // only filter changes rebuild it.
    val index = remember(base) { TableLogic.searchIndex(base, columns) }
    val visible = remember(base, query.value, sortState.value) {
        TableLogic.view(base, columns, query.value, sortState.value, index)
    }
    // This searches the full contract list, not the filtered view, so a single selected row still
    // resolves after filters or search hide it. With zero or several selected ids it stays null.
    val selectedRow = if (selected.value.size == 1) contracts.firstOrNull { it.id == selected.value.first() } else null
    // remember creates the temporary directory once per screen instance rather than on every
    // recomposition.
    val contractWorkDir = remember { Files.createTempDirectory("velnerio-pdf").toFile().apply { deleteOnExit() } }

    FileDropBox(
        hint = "여기에 놓으면 AI가 계약서를 읽어요",
        enabled = learning,
        onFiles = { files ->
            // 드롭된 계약서 파일을 읽고, 읽은 행을 볼 수 있게 검수 패널(scanning)을 켜 둔다.
            if (scanModel != null && learning) {
                scope.launch {
                    scanning.value = true
                    // The panel stays open after reading; only its close button clears the flag.
                    readContractScan(scanModel, files)
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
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
            learning = learning,
            payFilter = payFilter,
            query = query,
            selected = selected,
            sortState = sortState,
            wide = wide,
        )
    }
}
