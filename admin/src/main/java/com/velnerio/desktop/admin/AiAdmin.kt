/*
 * Holds the AI admin settings and the last key test result as one serializable value.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.model.AiKeyInfo
import com.velnerio.core.server.model.AiKeyTest
import com.velnerio.core.server.model.AiLimits
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any field is missing.
 */
@Serializable
data class AiAdmin(
    val key: AiKeyInfo = AiKeyInfo(),
    val limits: AiLimits = AiLimits(),
    val krwPerUsd: Double? = null,
    val quality: AiQuality = AiQuality(),
    val keyTest: AiKeyTest? = null,
)
