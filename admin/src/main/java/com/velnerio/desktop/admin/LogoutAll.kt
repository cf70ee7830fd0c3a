package com.velnerio.desktop.admin

/** Logs out all sessions of the confirmed user. */
suspend fun logoutAll(model: PeopleModel, c: PeopleConfirm) {
    // The cast throws ClassCastException unless the confirm is a LogoutAll kind.
    val user = (c as PeopleConfirm.LogoutAll).user
    model.logoutAll(user)
}
