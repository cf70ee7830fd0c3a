/*
 * Holds two cost totals as a kotlinx serializable value.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed with zero when a cost field is missing.
 */
@Serializable
data class AiStats(
    val todayCost: Double = 0.0,
    val monthCost: Double = 0.0,
)
