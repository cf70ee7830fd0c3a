/*
 * Serializable wrapper that holds exactly one User under the field user.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.model.User
import kotlinx.serialization.Serializable

@Serializable
data class UserEnvelope(val user: User)
