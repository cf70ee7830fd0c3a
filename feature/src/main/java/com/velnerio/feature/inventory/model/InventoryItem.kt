package com.velnerio.feature.inventory.model

/** 입고 기록의 품목 한 줄 — 이름, 수량, 단위. */
data class InventoryItem(
    val id: String,
    val name: String,
    val qty: Int = 1,
    val unit: String = "",
)
