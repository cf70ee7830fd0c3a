package com.velnerio.desktop.inventory

import com.velnerio.desktop.ui.table.CellId

/** Правка ячейки грида. */
internal class InventoryEditAction(private val model: InventoryDeskModel) : (CellId, String, String) -> Unit {
    /**
     * Passes the new value along with the original value unchanged to model.edit.
     */
    override fun invoke(cell: CellId, value: String, original: String) {
        model.edit(cell, value, original)
    }
}
