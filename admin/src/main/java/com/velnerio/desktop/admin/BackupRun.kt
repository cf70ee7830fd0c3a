/*
 * Serializable backup key and size, each defaulted when missing from decoded input.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable data class BackupRun(val key: String = "", val size: Long = 0)
