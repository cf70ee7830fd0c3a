/*
 * Sets a new filter that changes only the area and keeps the current state's other filter fields.
 */
package com.velnerio.desktop.admin

internal suspend fun setLogArea(model: LogsModel, area: LogArea, state: LogsState) {
    model.setFilter(state.filter.copy(area = area))
}
