/*
 * Holds one audit record, keeping before and after snapshots as untyped JSON trees.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * All properties have defaults, so decoding tolerates missing fields.
 */
@Serializable
data class AuditEntry(
    val id: Long = 0,
    val actorId: String? = null,
    val actorName: String? = null,
    val action: String = "",
    val target: String? = null,
    val before: JsonElement? = null,
    val after: JsonElement? = null,
    val createdAt: Long = 0,
    val undo: String = "no",
    val changedSince: Boolean = false,
)
