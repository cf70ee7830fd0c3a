/*
 * Serializable per-category count and amount; missing fields decode as zero.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class CategoryStat(val category: String, val count: Int = 0, val amount: Long = 0)
