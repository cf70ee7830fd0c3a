package com.velnerio.desktop.admin

/** Action that closes the one-time password result. */
fun closeTempPasswordAction(model: PeopleModel): () -> Unit = model::closeTempPassword
