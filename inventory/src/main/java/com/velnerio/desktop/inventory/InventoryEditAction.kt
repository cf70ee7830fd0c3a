package com.velnerio.desktop.inventory

import com.velnerio.desktop.ui.table.CellId

/** Правка ячейки грида. */
internal class InventoryEditAction(private val model: InventoryDeskModel) : (CellId, String, String) -> Unit {
    /**
     * Passes the old text along with the new text unchanged to model.edit.
     */
    override fun invoke(cell: CellId, oldText: String, newText: String) {
        model.edit(cell, oldText, newText)
    }
}
