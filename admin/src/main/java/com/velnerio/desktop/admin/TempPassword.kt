package com.velnerio.desktop.admin

/** Issues a temporary password for the confirmed user. */
suspend fun tempPassword(model: PeopleModel, c: PeopleConfirm) {
    // The cast throws ClassCastException unless the confirm is a TempPassword kind.
    val user = (c as PeopleConfirm.TempPassword).user
    model.tempPassword(user)
}
