/*
 * Suspends until the import model's save call finishes, adding no other behavior.
 */
package com.velnerio.desktop.inventory

suspend fun saveImportModel(model: InventoryImportModel) {
    model.save()
}
