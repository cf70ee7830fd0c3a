/*
 * Serializable id-and-name pair where only the id is required when constructing or decoding.
 */
package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

@Serializable
data class ProRef(val id: String, val name: String = "")
