package com.velnerio.desktop.inventory

/** "Сохранить" с панели — делегирует в тот же model.save(). */
internal class InventorySaveFromMenuAction(private val model: InventoryDeskModel) : suspend () -> Unit {
    /**
     * Same model.save() as Ctrl+S, so menu and shortcut behave identically.
     */
    override suspend operator fun invoke(): Unit = model.save()
}
