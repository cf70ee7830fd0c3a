/*
 * Serializable record of an update run: source and target versions, start time, and installer, log
 * and result strings.
 */
package com.velnerio.desktop.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateState(
    val from: String,
    val to: String,
    val startedAt: Long,
    val msi: String,
    val log: String,
    val result: String,
)
