package com.velnerio.desktop.sales

/** 계약 목록 불러오기. model.load 로 위임. */
internal suspend fun loadContracts(model: ContractsModel) {
    // Loading, its state and its errors belong to the model; this only suspends until it returns.
    model.load()
}
