/*
 * Makes the model reject the confirmed request; any other confirm kind throws ClassCastException.
 */
package com.velnerio.desktop.admin

internal suspend fun rejectAction(model: PeopleModel, confirm: PeopleConfirm) {
    val reject = confirm as PeopleConfirm.Reject
    model.reject(reject.request)
}
