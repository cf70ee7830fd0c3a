/*
 * Holds optional AiLimit maps keyed by role and by user, for serialization.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.model.AiLimit
import kotlinx.serialization.Serializable

/**
 * Either map may be omitted and defaults to null; user entries may also be null.
 */
@Serializable
data class LimitsBody(
    val roles: Map<String, AiLimit>? = null,
    val users: Map<String, AiLimit?>? = null,
)
