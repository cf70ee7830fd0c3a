/*
 * Serializable record of the undone entry; absent keys decode to defaults.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class UndoneRef(
    val id: Long = 0L,
    val action: String = "",
    val target: String? = null,
)
