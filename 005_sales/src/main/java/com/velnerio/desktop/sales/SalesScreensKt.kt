package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.SortState

/** Loads one member's details and shows them in a card. */
@Composable
internal fun MemberDetailPanel(
    memberId: String, context: FeatureContext,
    modifier: Modifier,
) {
    // Remembered without keys, so one loader is kept for the life of this composable; a later
    // change to context.client or context.checked does not replace it.
    val loader = remember {
        MemberDetailLoader(context.client, context.checked)
    }
    // remember(memberId) so switching to a different member starts with
    // empty detail and error state.
    val detail = remember(memberId) { mutableStateOf<MemberDetail?>(null) }
    val error = remember(memberId) { mutableStateOf<String?>(null) }

    // Re-load each time the selected member changes and on every refresh tick.
    val refreshTick by context.refreshTick.collectAsState()
    LaunchedEffect(memberId, refreshTick) {
        // Permissions are read again on every load, so a refresh picks up changed grants. Lesson
        // data is requested with either lesson.read or lesson.manage.all.
        val (loaded, loadError) = loader.load(
            memberId,
            context.has("contract.read"),
            context.has("lesson.read") || context.has("lesson.manage.all"),
        )
        // Both holders are overwritten on each load, so a later result replaces an earlier error
        // instead of leaving it set.
        detail.value = loaded
        error.value = loadError
    }

    FlexCard(modifier, 16) {
        // An error takes precedence over any loaded detail. The spinner shows only while there is
        // neither an error nor a detail.
        if (error.value != null) {
            Box(Modifier.fillMaxWidth()) { Text(error.value!!, color = MaterialTheme.colorScheme.error) }
        } else if (detail.value == null) {
            Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = FlexColors.Blue500) }
        } else {
            // The state holders themselves are passed, not their values, so the content can update
            // detail and error.
            MemberDetailPane(detail.value, error.value)
        }
    }
}

// ── Contracts screen ───────────────────────────────────────


// Small read/write helpers for the state holders of the ContractsScreen composable.
private fun readContractsState(s: State<ListState<DeskContract>>) = s.value
private fun readScanning(v: MutableState<Boolean>) = v.value
private fun writeScanning(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }
internal fun isPdfBusy(v: MutableState<Boolean>) = v.value
internal fun setPdfBusy(v: MutableState<Boolean>, nv: Boolean) { v.value = nv }
private fun readPdfMessage(v: MutableState<PdfMessage?>) = v.value
internal fun setPdfMessage(v: MutableState<PdfMessage?>, nv: PdfMessage?) { v.value = nv }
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
