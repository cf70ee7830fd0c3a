package com.velnerio.desktop.admin

import androidx.compose.runtime.State

/**
 * Copies the current filter so only the area changes and the other fields stay.
 */
internal suspend fun setLogArea(model: LogsModel, area: LogArea, state: State<LogsState>) {
    model.setFilter(logsScreenState(state).filter.copy(area = area))
}
