/*
 * Holds a serializable statistics summary for a range, grouping contract, inventory, pending and
 * AI sections.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON without those keys and absent sections
 * stay null.
 */
@Serializable
data class StatsOverview(
    val from: String = "",
    val to: String = "",
    val contracts: ContractStats? = null,
    val inventory: InventoryStats? = null,
    val pending: PendingStats? = null,
    val ai: AiStats? = null,
)
