/*
 * Wires ContractScanModel to a header of actions, status banners and an editable table. Picked
 * files go to model.read, which fills state.rows. Cell edits go to model.edit, which records them
 * in state.edits. The check column reads state.shown, where the edits are already applied. Saving,
 * removing rows and closing all call the model; only the row selection lives in this composable.
 */
package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.OpenDialog
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.scan.DesktopScan
import com.velnerio.desktop.ui.table.CellEditor
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.feature.contract.data.ContractField
import kotlinx.coroutines.launch

/**
 * AI 계약서 검수 패널: 사진·PDF를 골라(또는 화면에 놓아) 읽고, 읽은 행을 표에서 고치고 지운 뒤 저장한다.
 * 표에는 읽은 그대로의 행을 두고 고친 칸은 [ContractScanState.edits]로 겹쳐 보인다.
 */
@Composable
fun ContractScanPanel(model: ContractScanModel, context: FeatureContext, onClose: () -> Unit) {
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the ids of the selected rows, since rowKey gives each row's id. It stays in the
    // composable and is not part of the model state.
    val selection = remember { mutableStateOf<Set<Any>>(emptySet()) }
    // 확인 칸은 고친 값으로 다시 따진 행(shown)을 본다.
    val shown = state.shown.associateBy { it.id }
    // Because remember is keyed on the map, the columns are rebuilt only when a shown row changes
    // by equality; other recompositions reuse them.
    val columns = remember(shown) { scanColumns(shown) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("계약서 AI로 읽기", style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900)
            Spacer(Modifier.weight(1f))
            // Disabled while reading or saving. A cancelled dialog returns no files, so nothing is
            // read. Several files may be picked at once.
            SecondaryButton(
                "사진·PDF 고르기",
                onClick = {
                    val files = OpenDialog.pick("계약서 사진·PDF", "*.jpg;*.jpeg;*.png;*.webp;*.bmp;*.gif;*.pdf", multiple = true)
                    if (files.isNotEmpty()) scope.launch { model.read(files) }
                },
                enabled = !state.busy && !state.saving,
            )
            // Clears the selection after removal, so no id of a removed row stays selected.
            // Removal is allowed while a read is running, but not while saving.
            SecondaryButton(
                "고른 줄 빼기",
                onClick = { model.remove(selection.value); selection.value = emptySet() },
                enabled = selection.value.isNotEmpty() && !state.saving,
            )
            // Needs at least one row and no read in progress. While saving, the button shows its
            // loading state.
            PrimaryButton(
                "저장",
                onClick = { scope.launch { model.save() } },
                enabled = !state.busy && state.rows.isNotEmpty(),
                loading = state.saving,
            )
            // model.close runs before onClose, and closing is blocked while a save is running.
            LinkButton("닫기", onClick = { model.close(); onClose() }, enabled = !state.saving)
        }
        // When a status text is present, it shows next to a small spinner.
        state.status?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), color = FlexColors.Blue500, strokeWidth = 2.dp)
                Text(it, style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey700)
            }
        }
        // The missing key, the collected problems and the done message each get their own banner,
        // and problems are joined one per line.
        if (state.keyMissing) Banner(DesktopScan.KEY_MISSING_MESSAGE, Tone.Error)
        if (state.problems.isNotEmpty()) Banner(state.problems.joinToString("\n"), Tone.Warning)
        state.doneMessage?.let { Banner(it, Tone.Info) }
        // Each edit passes the cell id, the new value and the original text to model.edit. A row
        // with no entry in rowStates is drawn as Normal.
        FlexDataTable(
            items = state.rows,
            columns = columns,
            rowKey = { it.id },
            selection = selection.value,
            onSelectionChange = { selection.value = it },
            tableId = "contract_scan",
            prefs = context.prefs,
            modifier = Modifier.fillMaxWidth().weight(1f),
            emptyText = "계약서 사진이나 PDF를 이 화면에 놓거나 '사진·PDF 고르기'를 눌러 주세요.",
            edits = state.edits,
            enabled = !state.saving,
            onCellEdit = { cell, value, original -> model.edit(cell, value, original) },
            rowState = { state.rowStates[it.id] ?: RowState.Normal },
        )
    }
}

/** 검수 표의 열. 칸 id는 [ContractField.key]라 고친 값이 [ContractScanModel.applyEdits]로 그대로 들어간다. */
private fun scanColumns(shown: Map<String, ContractScanRow>): List<TableColumn<ContractScanRow>> = listOf(
    TableColumn("image", "사진", 150.dp, text = { it.imageLabel }),
    TableColumn(ContractField.NAME.key, "이름", 100.dp, text = { it.draft.name }, editor = CellEditor.Text),
    TableColumn(ContractField.PHONE.key, "연락처", 130.dp, text = { KoreanFormat.phone(it.draft.phoneDigits) }, editor = CellEditor.Text),
    TableColumn(ContractField.JOIN_ROUTES.key, "가입경로", 130.dp, text = { ContractCellText.joinRoutes(it.draft) }, editor = CellEditor.Text),
    TableColumn(ContractField.PAYMENT_METHODS.key, "결제방식", 200.dp, text = { ContractCellText.payments(it.draft) }, editor = CellEditor.Text),
    TableColumn(ContractField.AMOUNT.key, "금액(원)", 110.dp, align = TextAlign.End,
        text = { r -> r.draft.amount?.let(KoreanFormat::number).orEmpty() }, editor = CellEditor.Number()),
    TableColumn(ContractField.CONTRACT_DATE.key, "계약일", 110.dp, text = { it.draft.contractDate }, editor = CellEditor.Date()),
    TableColumn(ContractField.NOTES.key, "특이사항", 200.dp, text = { it.draft.notes }, editor = CellEditor.Text),
    TableColumn("check", "확인할 것", 280.dp, text = { r -> checkText(shown[r.id] ?: r) }),
)

/** 저장을 막는 문제, 계약서가 아닐 수 있다는 표시, AI가 확인을 부탁한 칸(안내와 함께). */
private fun checkText(r: ContractScanRow): String {
    val problems = ContractScanModel.problemsOf(r)
    // Builds the text in this order: problems that block saving, then the not-a-contract flag,
    // then fields marked for checking that do not already have a problem. Each of those fields
    // shows its hint or the word 확인, and everything is joined with a middle dot. For example, with
    // a problem on AMOUNT and needsCheck of AMOUNT and PHONE with a PHONE hint, the text is the
    // amount problem followed by the phone title and its hint.
    return (problems.values.toList() +
        listOfNotNull("계약서가 아닌 것 같아요".takeIf { !r.looksLikeContract }) +
        r.needsCheck.filter { it !in problems }.map { f -> fieldTitle(f) + (r.hints[f]?.let { ": $it" } ?: " 확인") })
        .joinToString(" · ")
}

/**
 * The when covers every ContractField with no else branch, so a new field needs a title here. The
 * titles match the column headers, except that the amount drops its unit.
 */
private fun fieldTitle(f: ContractField): String = when (f) {
    ContractField.NAME -> "이름"
    ContractField.PHONE -> "연락처"
    ContractField.JOIN_ROUTES -> "가입경로"
    ContractField.PAYMENT_METHODS -> "결제방식"
    ContractField.AMOUNT -> "금액"
    ContractField.CONTRACT_DATE -> "계약일"
    ContractField.NOTES -> "특이사항"
}
