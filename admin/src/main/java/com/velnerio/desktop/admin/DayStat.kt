/*
 * Holds one day's serializable count and amount, both defaulting to zero.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable data class DayStat(val date: String, val count: Int = 0, val amount: Long = 0)
