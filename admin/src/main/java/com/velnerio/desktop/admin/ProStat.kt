package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** A pro with its member count and whether it is accepting. */
@Serializable
data class ProStat(val id: String, val name: String = "", val memberCount: Int = 0, val accepting: Boolean = true)
