/*
 * Makes the model confirm the link's review; any other confirm kind throws ClassCastException.
 */
package com.velnerio.desktop.admin

internal suspend fun linkAction(model: PeopleModel, confirm: PeopleConfirm) {
    val link = confirm as PeopleConfirm.Link
    model.confirmLink(link.review)
}
