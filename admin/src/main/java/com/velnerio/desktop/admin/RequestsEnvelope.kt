package com.velnerio.desktop.admin

import com.velnerio.core.server.model.RoleRequest
import kotlinx.serialization.Serializable

/** Wrapper around a list of role requests. */
@Serializable
data class RequestsEnvelope(val requests: List<RoleRequest> = emptyList())
