package com.velnerio.desktop.sales

/** Заменяет договор с тем же id и заново сортирует список. */
fun ContractsModel.upsert(c: DeskContract) {
    // Filtering by id first means an existing contract is replaced, not duplicated; new ids are
    // simply added.
    replaceAll { ContractsModel.sortContracts(it.filter { x -> x.id != c.id } + c) }
}
