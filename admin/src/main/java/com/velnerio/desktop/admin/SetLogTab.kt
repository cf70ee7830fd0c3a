/*
 * Passes the chosen tab on to the logs model's setTab.
 */
package com.velnerio.desktop.admin

internal suspend fun setLogTab(model: LogsModel, tab: LogTab) {
    model.setTab(tab)
}
