package com.velnerio.desktop.admin

/** Loads the people data into the model. */
suspend fun loadPeople(model: PeopleModel) {
    model.load()
}
