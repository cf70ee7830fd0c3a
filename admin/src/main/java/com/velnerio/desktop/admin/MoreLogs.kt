package com.velnerio.desktop.admin

/** Bir sonraki grubu getir. */
internal suspend fun moreLogs(model: LogsModel) {
    // Asks the model for the next batch; the current filter is not passed.
    model.more()
}
