/*
 * Holds a version, a catalog and a seeded flag; each field has a default, so decoding succeeds
 * when its key is absent.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class GripSettings(
    val version: Int = 0,
    val catalog: GripCatalogWire = GripCatalogWire(),
    val seeded: Boolean = false,
)
