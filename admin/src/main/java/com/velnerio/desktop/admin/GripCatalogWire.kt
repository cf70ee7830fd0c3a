package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** Wire shape of the grip catalog. */
@Serializable
data class GripCatalogWire(
    val brands: List<String> = emptyList(),
    val brandAliases: Map<String, List<String>> = emptyMap(),
    val grips: List<GripWire> = emptyList(),
)
