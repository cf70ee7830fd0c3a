/*
 * Serializable batch of DeskContract items plus an optional next string; either field falls back
 * to its default when absent from the input.
 */
package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

@Serializable data class ContractPage(
    val items: List<DeskContract> = emptyList(),
    val next: String? = null,
)
