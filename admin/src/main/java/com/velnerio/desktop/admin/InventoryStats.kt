package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/**
 * 재고 요약: 개수, 금액, 카테고리별 집계.
 */
@Serializable
data class InventoryStats(
    val count: Int = 0,
    val amount: Long = 0L,
    val byCategory: List<CategoryStat> = emptyList(),
)
