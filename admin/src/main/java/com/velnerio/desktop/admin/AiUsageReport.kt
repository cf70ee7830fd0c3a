/*
 * Serializable report holding a from/to range, a totalKrw sum, and UsageRow lists grouped by user,
 * feature and day.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a field is missing from the input.
 */
@Serializable
data class AiUsageReport(
    val from: String = "",
    val to: String = "",
    val totalKrw: Double = 0.0,
    val byUser: List<UsageRow> = emptyList(),
    val byFeature: List<UsageRow> = emptyList(),
    val byDay: List<UsageRow> = emptyList(),
)
