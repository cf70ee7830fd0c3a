/*
 * Serializable undo result; defaults let decoding succeed when any key is absent.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class UndoAnswer(
    val undone: UndoneRef? = null,
    val undoAuditId: Long? = null,
    val notRestored: List<String> = emptyList(),
)
