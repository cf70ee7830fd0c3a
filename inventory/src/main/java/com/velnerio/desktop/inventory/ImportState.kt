package com.velnerio.desktop.inventory

import com.velnerio.desktop.ui.io.SheetFile
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.feature.inventory.model.InventoryCategory

/**
 * Everything one import session works on.
 *
 * [edits] are kept separate from [baseRows].
 */
data class ImportState(
    /** What is loaded, if anything. */
    val file: SheetFile? = null,
    val reading: Boolean = false,
    val error: String? = null,
    /** Which tab, and which row of it is the header. */
    val sheetIndex: Int = 0,
    val headerIndex: Int = 0,
    val mapping: Map<ImportField, Int> = emptyMap(),
    /** Category for a row that has none of its own. */
    val fallbackCategory: InventoryCategory? = null,
    /** The rows as read, before any [edits]. */
    val baseRows: List<ImportRow> = emptyList(),
    val edits: EditBuffer = EditBuffer(),
    /** Ids already in the inventory. */
    val existing: Set<String> = emptySet(),
    val rowStates: Map<String, RowState> = emptyMap(),
    val saving: Boolean = false,
    val summary: String? = null,
) {
    /** Rows with [edits] applied. */
    val rows: List<ImportRow>
        get() = baseRows.map { InventoryImport.edited(it, edits.row(it.id)) }

    /**
     * Header names come from the chosen sheet's row at headerIndex. If nothing is loaded, or
     * either index is past the end, this is an empty list rather than an error, so a stale index
     * after switching file or sheet shows no headers.
     */
    val headers: List<String>
        get() = file?.sheets?.getOrNull(sheetIndex)
            ?.rows?.getOrNull(headerIndex)?.map { it.text }
            ?: emptyList()
}
