package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** Egy mentes tetel. */
@Serializable
data class BackupItem(val key: String = "", val size: Long = 0, val uploadedAt: Long = 0)
