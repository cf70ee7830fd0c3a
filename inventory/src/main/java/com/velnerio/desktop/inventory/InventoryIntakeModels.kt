package com.velnerio.desktop.inventory

/** Modele dojścia towaru tego samego ekranu — import, skan, kosz — przekazywane razem. */
class InventoryIntakeModels(
    val import: InventoryImportModel,
    val scan: InventoryScanModel,
    val trash: InventoryTrashModel,
)
