/*
 * Holds the export inputs captured at construction so the export can run later as a no-argument
 * callback. Invoking it forwards them unchanged to doExport, the same call the Ctrl+E shortcut
 * makes.
 */
package com.velnerio.desktop.inventory

import androidx.compose.runtime.MutableState
import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.feature.inventory.server.WireRecord
import com.velnerio.feature.inventory.server.WireStock
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Экспорт видимых данных текущей вкладки (записи или остатки). */
internal class InventoryExportAction(
    private val context: FeatureContext,
    private val scope: CoroutineScope,
    private val visibleRecords: List<WireRecord>,
    private val export: ExcelExportState,
    private val tabState: MutableState<InventoryTab>,
    private val recordCols: List<TableColumn<WireRecord>>,
    private val periodState: MutableState<Period>,
    private val today: LocalDate,
    private val visibleStock: List<WireStock>,
    private val stockCols: List<TableColumn<WireStock>>,
) : () -> Unit {
    /**
     * The record and stock lists are fixed when the action is built, so rows changed afterwards
     * need a new instance. The tab and period holders are passed as state objects, so their
     * current values can still be read at call time.
     */
    override fun invoke() {
        doExport(
            context, scope,
            visibleRecords = visibleRecords, export = export, tabState = tabState,
            recordCols = recordCols, periodState = periodState, today = today,
            visibleStock = visibleStock, stockCols = stockCols,
        )
    }
}
