/*
 * Holds the contract-recognition screen state: recognized rows, unparsed AI answers, busy and
 * saving flags, and pending user edits keyed by row id, which the derived list merges into rows.
 */
package com.velnerio.desktop.sales

import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.RowState

/** Состояние экрана «Распознать договор». */
data class ContractScanState(
    val busy: Boolean = false,
    val status: String? = null,
    val rows: List<ContractScanRow> = emptyList(),
    /** ответ ИИ не удалось разобрать. */
    val problems: List<String> = emptyList(),
    val keyMissing: Boolean = false,
    val edits: EditBuffer = EditBuffer(),
    val rowStates: Map<String, RowState> = emptyMap(),
    val saving: Boolean = false,
    val doneMessage: String? = null,
) {
    /**
     * Recomputed on every read, not cached; edits are found by row id rather than position.
     */
    val shown: List<ContractScanRow> get() = rows.map { r -> ContractScanModel.applyEdits(r, edits.row(r.id)) }
}
