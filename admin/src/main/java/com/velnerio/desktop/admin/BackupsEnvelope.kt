/*
 * Serializable wrapper for a list of backup items; a missing list decodes as empty.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable data class BackupsEnvelope(val items: List<BackupItem> = emptyList())
