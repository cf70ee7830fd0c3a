/*
 * Makes the model disconnect the confirmed user's device; any other confirm kind throws
 * ClassCastException.
 */
package com.velnerio.desktop.admin

internal suspend fun disconnectAction(model: PeopleModel, confirm: PeopleConfirm) {
    val disconnect = confirm as PeopleConfirm.Disconnect
    model.disconnect(disconnect.user, disconnect.device)
}
