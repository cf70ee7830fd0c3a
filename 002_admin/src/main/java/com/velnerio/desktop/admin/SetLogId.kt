package com.velnerio.desktop.admin

import androidx.compose.runtime.State

/** Süzgecin id alanını güncelle. */
internal suspend fun setLogId(model: LogsModel, id: String, state: State<LogsState>) {
    // Only id changes; the other filter fields come from the current state.
    model.setFilter(logsScreenState(state).filter.copy(id = id))
}
