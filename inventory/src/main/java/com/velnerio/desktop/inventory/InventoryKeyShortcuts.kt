/*
 * Turns key events into inventory commands. Only a key press with Ctrl held is handled, and S, F
 * and E trigger save, search focus and export. Returning true marks the event as consumed. Every
 * other key or event type returns false so the event passes on.
 */
package com.velnerio.desktop.inventory

import androidx.compose.foundation.layout.BoxScope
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
import com.velnerio.feature.inventory.server.WireRecord
import com.velnerio.feature.inventory.server.WireStock
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Шорткаты: Ctrl+S — сохранить, Ctrl+F — поиск, Ctrl+E — экспорт. */
internal class InventoryKeyShortcuts(
    private val scope: CoroutineScope,
    private val dropBoxScope: BoxScope,
    private val model: InventoryDeskModel,
    private val searchFocus: FocusRequester,
    private val context: FeatureContext,
    private val visibleRecords: List<WireRecord>,
    private val export: ExcelExportState,
    private val tabState: MutableState<InventoryTab>,
    private val recordCols: List<TableColumn<WireRecord>>,
    private val periodState: MutableState<Period>,
    private val today: LocalDate,
    private val visibleStock: List<WireStock>,
    private val stockCols: List<TableColumn<WireStock>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key releases and presses without Ctrl are left unhandled. Other modifiers are not
        // checked, so Ctrl+Shift+S saves too.
        if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) return false
        return when (e.key) {
            // The save is launched in scope and not awaited, so the handler returns true before
            // saving finishes.
            Key.S -> { scope.launch { model.save() }; true }
            // Any exception from requestFocus is caught and dropped, and the key still counts as
            // handled.
            Key.F -> { dropBoxScope.runCatching { searchFocus.requestFocus() }; true }
            // Same arguments, by position, that InventoryExportAction passes by name.
            Key.E -> { doExport(context, scope, visibleRecords, export, tabState, recordCols, periodState, today, visibleStock, stockCols); true }
            else -> false
        }
    }
}
