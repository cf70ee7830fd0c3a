package com.velnerio.desktop.admin

import com.velnerio.core.server.model.User

/** Saves the edit draft for the given user. */
suspend fun savePerson(model: PeopleModel, user: User, draft: PersonDraft) {
    model.save(user, draft)
}
