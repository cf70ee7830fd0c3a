/*
 * Suspends while the given trash model loads, delegating entirely to its load call.
 */
package com.velnerio.desktop.inventory

suspend fun loadTrashModel(model: InventoryTrashModel) {
    model.load()
}
