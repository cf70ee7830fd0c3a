/*
 * Exposes the model's sync as a suspend function value for callers.
 */
package com.velnerio.desktop.inventory

/** Синхронизация данных модели. */
internal class InventorySyncAction(private val model: InventoryDeskModel) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit = model.sync()
}
