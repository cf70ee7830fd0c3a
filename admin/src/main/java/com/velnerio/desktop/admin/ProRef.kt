package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** An `{id,name}` reference to a pro. */
@Serializable
data class ProRef(val id: String = "", val name: String = "")
