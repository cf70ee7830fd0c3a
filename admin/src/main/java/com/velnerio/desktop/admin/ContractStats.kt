/*
 * Serializable contract totals with per-method and per-day lists and member counts; missing fields
 * decode as zero or empty.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class ContractStats(
    val count: Int = 0,
    val amount: Long = 0,
    val byMethod: List<MethodStat> = emptyList(),
    val byDay: List<DayStat> = emptyList(),
    val newMembers: Int = 0,
    val returningMembers: Int = 0,
)
