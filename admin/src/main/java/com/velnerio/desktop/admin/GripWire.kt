package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** DTO wire gripa. */
@Serializable
data class GripWire(
    val id: String,
    val brand: String,
    val model: String? = null,
    val price: Long = 0L,
    val recommendFor: String? = null,
    val explanation: String = "",
    val sourceNote: String? = null,
    val isPutterGrip: Boolean = false,
    val thickness: String = "UNSPECIFIED",
    val thicknessPhrase: String? = null,
    val traits: Map<String, GripTraitWire> = emptyMap(),
    val aliases: List<String> = emptyList(),
)
