/*
 * Release metadata that kotlinx.serialization can encode and decode.
 */
package com.velnerio.desktop.update

import kotlinx.serialization.Serializable

/**
 * When decoding, version, file, size and sha256 are required; other fields fall back to their
 * defaults.
 */
@Serializable
data class UpdateRelease(
    val version: String,
    val releasedAt: String? = null,
    val file: String,
    val size: Long,
    val sha256: String,
    val notes: List<String> = emptyList(),
    val mandatory: Boolean = false
)
