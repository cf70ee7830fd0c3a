package com.velnerio.desktop.admin

import com.velnerio.core.server.model.User
import kotlinx.serialization.Serializable

/**
 * Wire envelope holding a user list as `{users: [...]}`.
 */
@Serializable
data class UsersEnvelope(val users: List<User> = emptyList())
