/*
 * Hands a load request straight to the given logs model.
 */
package com.velnerio.desktop.admin

internal suspend fun loadLogs(model: LogsModel) {
    model.load()
}
