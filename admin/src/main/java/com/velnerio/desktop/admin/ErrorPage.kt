/*
 * Holds a serializable list of error entries, empty when items is missing.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPage(
    val items: List<ErrorEntry> = emptyList(),
)
