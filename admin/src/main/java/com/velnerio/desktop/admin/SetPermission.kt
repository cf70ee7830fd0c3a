package com.velnerio.desktop.admin

import com.velnerio.core.server.model.User

/** Grants or withdraws a permission for the given user. */
suspend fun setPermission(model: PeopleModel, user: User, perm: String, on: Boolean) {
    // True grants the permission and false withdraws it.
    model.setPermission(user, perm, on)
}
