package com.velnerio.desktop.update

import kotlinx.serialization.Serializable

/** Serialized update manifest. */
@Serializable
data class UpdateManifest(
    val schema: Int,
    val channel: String = "stable",
    val latest: UpdateRelease,
    val minSupported: String = "1.0.0",
    /** Versions that are blocked. */
    val blocked: List<String> = emptyList(),
)
