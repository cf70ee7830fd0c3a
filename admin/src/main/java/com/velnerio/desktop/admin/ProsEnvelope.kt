package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** Wrapper around a list of pro stats. */
@Serializable
data class ProsEnvelope(val items: List<ProStat> = emptyList())
