package com.velnerio.desktop.admin

/** Dismisses a reviewed link. */
suspend fun dismissLink(model: PeopleModel, review: LinkReview) {
    model.dismissLink(review)
}
