/*
 * Private suspend wrapper around model.save(), visible only within this file.
 */
package com.velnerio.desktop.inventory

/** "Сохранить" (Ctrl+S). */
private class InventorySaveAction(private val model: InventoryDeskModel) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit = model.save()
}
