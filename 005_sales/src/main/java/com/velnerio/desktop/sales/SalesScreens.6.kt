package com.velnerio.desktop.sales

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableLogic
import kotlinx.coroutines.launch

// Member list with search, sort and main-pro filter; the visible rows are shown behind the load gate.
@Composable
fun MembersScreen(
    model: MembersModel,
    context: FeatureContext,
) {
    val membersState = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val pro = remember { mutableStateOf<String?>(null) }
    val sort = remember { mutableStateOf<SortState?>(null) }
    val selected = remember { mutableStateOf<Set<Any>>(emptySet()) }
    val xls = remember { ExcelExportState() }
    val focus = remember { FocusRequester() }
    val columns = remember { memberColumns() }

    val data = membersState.value.items
    // Options come from all loaded items, not the filtered base, so picking a pro never hides the
    // others; members sharing a pro id yield one entry.
    val pros = remember(data) { data.mapNotNull { it.mainPro }.distinctBy { it.id }.sortedBy { it.name } }
    // A null pro means no filter, so every item passes.
    val base = remember(data, pro.value) {
        data.filter { pro.value == null || it.mainPro?.id == pro.value }
    }
    // Keyed on base only, so typing or re-sorting reuses the index; it is rebuilt only when the
    // data or pro filter changes.
    val index = remember(base) { TableLogic.searchIndex(base, columns) }
    val rows = remember(base, query.value, sort.value) {
        TableLogic.view(base, columns, query.value, sort.value, index)
    }
    // Remembered so the gate gets the same retry lambda across recompositions.
    val retry: () -> Unit = remember(scope, model) { { scope.launch { loadMembers(model) } } }

    LoadGate(membersState.value.load, retry) {
        membersScreenContent(context, scope, xls, rows, columns, focus, pros, pro, query, membersState, selected, sort)
    }
}
