/*
 * Serializable data class holding an integer version and a GripCatalogWire catalog.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class GripPutBody(
    val version: Int,
    val catalog: GripCatalogWire,
)
