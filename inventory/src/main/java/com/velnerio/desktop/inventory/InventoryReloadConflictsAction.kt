/*
 * Exposes the model's conflict reload as a suspend function value.
 */
package com.velnerio.desktop.inventory

/** Перезагрузка данных при конфликте. */
internal class InventoryReloadConflictsAction(private val model: InventoryDeskModel) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit = model.reloadConflicts()
}
