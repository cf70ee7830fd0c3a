/*
 * Adapts the model's discard into a plain no-argument function value, run without a coroutine.
 */
package com.velnerio.desktop.inventory

/** «Отменить» — сброс правок модели. */
internal class InventoryDiscardAction(private val model: InventoryDeskModel) : () -> Unit {
    override fun invoke(): Unit = model.discard()
}
