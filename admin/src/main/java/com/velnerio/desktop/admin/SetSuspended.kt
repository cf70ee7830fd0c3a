package com.velnerio.desktop.admin

/** Applies a confirmed suspend or unsuspend. */
suspend fun setSuspended(model: PeopleModel, c: PeopleConfirm) {
    // The cast throws ClassCastException for any other PeopleConfirm kind; callers must pass a
    // Suspend confirm.
    val user = (c as PeopleConfirm.Suspend).user
    // True suspends the user and false lifts the suspension.
    model.setSuspended(user, c.suspend)
}
