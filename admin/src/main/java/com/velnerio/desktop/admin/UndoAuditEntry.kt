package com.velnerio.desktop.admin

/** Seçilen kaydı geri al. */
internal suspend fun undoAuditEntry(model: LogsModel, entry: AuditEntry) {
    // The entry goes to the model unchanged.
    model.undo(entry)
}
