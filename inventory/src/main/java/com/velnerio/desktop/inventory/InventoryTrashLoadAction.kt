/*
 * Suspend function value that loads the trash held by the intake models, not the desk model.
 */
package com.velnerio.desktop.inventory

/** Подгрузка корзины. */
internal class InventoryTrashLoadAction(private val models: InventoryIntakeModels) : suspend () -> Unit {
    override suspend operator fun invoke(): Unit = models.trash.load()
}
