/*
 * Returns a key callback for the contracts screen that acts only on Ctrl key-down: F focuses
 * search, E exports the visible contracts, and P prints the picked one; the Boolean result says
 * whether the event was consumed.
 */
package com.velnerio.desktop.sales

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.TableColumn

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Ctrl+F(검색) / Ctrl+E(엑셀) / Ctrl+P(PDF).
 */
internal fun contractsKeyHandler(
    picked: DeskContract?,
    searchFocus: FocusRequester,
    context: FeatureContext,
    scope: CoroutineScope,
    visible: List<DeskContract>,
    export: ExcelExportState,
    columns: List<TableColumn<DeskContract>>,
    period: MutableState<ContractPeriod>,
    pdfBusy: MutableState<Boolean>,
    workDir: File,
    pdfMessage: MutableState<PdfMessage?>,
): (KeyEvent) -> Boolean {
    // Key-up events and keys pressed without Ctrl return false, so other handlers still receive
    // them.
    return { e ->
        if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) false
        else when (e.key) {
            // runCatching keeps a failed focus request from escaping the handler, and the key
            // counts as handled either way.
            Key.F -> { runCatching { searchFocus.requestFocus() }; true }
            Key.E -> { doContractsExport(context, scope, visible, export, columns, period); true }
            Key.P -> {
                picked?.let { printContract(context, scope, pdfBusy, workDir, pdfMessage, it) }
                // With nothing picked, Ctrl+P does nothing and returns false, leaving the event
                // unconsumed.
                picked != null
            }
            else -> false
        }
    }
}
