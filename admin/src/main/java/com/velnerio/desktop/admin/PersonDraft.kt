package com.velnerio.desktop.admin

import com.velnerio.core.server.model.User

/** Editable snapshot of a user's profile, roles, permission overrides and suspension state. */
data class PersonDraft(
    val name: String,
    val phone: String,
    val birthDate: String,
    val roles: Set<String>,
    val overrides: Map<String, Boolean>,
    val suspended: Boolean,
) {
    /**
     * Adding "member" to a set means a user who already holds it gets no duplicate; overrides and
     * suspension pass through unchanged from the user.
     */
    companion object {
        // Missing phone/birth date become empty strings; every draft carries the "member" role.
        fun of(u: User) = PersonDraft(
            name = u.name,
            phone = u.phone ?: "",
            birthDate = u.birthDate ?: "",
            roles = u.roles.toSet() + "member",
            overrides = u.permOverrides,
            suspended = u.isSuspended,
        )
    }
}
