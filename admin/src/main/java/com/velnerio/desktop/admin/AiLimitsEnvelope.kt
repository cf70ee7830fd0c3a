/*
 * Wraps AiLimits under a "limits" key for serialization; a missing key decodes to AiLimits().
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.model.AiLimits
import kotlinx.serialization.Serializable

@Serializable
internal data class AiLimitsEnvelope(val limits: AiLimits = AiLimits())
