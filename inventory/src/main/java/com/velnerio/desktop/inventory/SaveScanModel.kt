/*
 * Suspends until the scan model's save call finishes, adding no other behavior.
 */
package com.velnerio.desktop.inventory

suspend fun saveScanModel(model: InventoryScanModel) {
    model.save()
}
