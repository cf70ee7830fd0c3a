package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 그립 성향 문장 한 줄. */
@Serializable
data class GripTraitWire(
    val level: Int,
    val phrase: String,
)
