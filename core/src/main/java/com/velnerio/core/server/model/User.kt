package com.velnerio.core.server.model

import kotlinx.serialization.Serializable

/** A person's account as the server gives it; [permissions] are the effective ones. */
@Serializable
data class User(
    val id: String,
    val loginId: String? = null,
    val name: String = "",
    val phone: String? = null,
    val birthDate: String? = null,
    val roles: List<String> = emptyList(),
    val permissions: List<String> = emptyList(),
    val permOverrides: Map<String, Boolean> = emptyMap(),
    val status: String = "active",
    val mustChangePassword: Boolean = false,
    /** Epoch milliseconds. */
    val lastLoginAt: Long? = null,
    val createdAt: Long = 0,
    val version: Int = 1,
) {
    /**
     * True only for the exact status "suspended".
     */
    val isSuspended: Boolean get() = status == "suspended"

    /**
     * Reads only permissions; permOverrides are not consulted here.
     */
    fun has(permission: String): Boolean = permission in permissions
}

/** Changes to a user; a null field is not sent and stays as it is. */
@Serializable
data class UserPatch(
    val version: Int,
    val name: String? = null,
    val phone: String? = null,
    val birthDate: String? = null,
    val roles: List<String>? = null,
    val permOverrides: Map<String, Boolean>? = null,
    val status: String? = null,
)

/** A device an account has signed in on. */
@Serializable
data class LoginDevice(
    val id: String,
    val name: String = "",
    val isDesktop: Boolean = false,
    val lastUsedAt: Long? = null,
    val loggedIn: Boolean = false,
)

/** What this install tells the server at sign-in. */
@Serializable
data class DeviceInfo(val clientInstallId: String, val name: String, val platform: String)

/** Someone asking (in the phone app) for a role. */
@Serializable
data class RoleRequest(
    val id: String,
    val user: Person? = null,
    val role: String = "",
    val note: String? = null,
    val createdAt: Long = 0,
) {
    @Serializable
    data class Person(val name: String = "", val phone: String? = null)
}
