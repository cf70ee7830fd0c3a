/*
 * Restores the selected trash entries through the model, keeping only String keys and dropping any
 * others.
 */
package com.velnerio.desktop.inventory

import androidx.compose.runtime.MutableState

suspend fun restoreSelectedTrash(model: InventoryTrashModel, selection: MutableState<Set<Any>>) {
    val selected = selection.value.filterIsInstance<String>()
    model.restore(selected)
    // Cleared only after restore returns normally, so a thrown failure leaves the selection
    // intact.
    selection.value = emptySet()
}
