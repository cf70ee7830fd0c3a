/*
 * Wraps AiQuality under a "quality" key, so a missing key decodes with both settings "normal".
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
internal data class AiQualityEnvelope(val quality: AiQuality = AiQuality())
