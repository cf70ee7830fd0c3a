package com.velnerio.desktop.admin

/** Süzgecin id alanını güncelle. */
internal suspend fun setLogActorId(model: LogsModel, id: String?, state: LogsState) {
    // Only the actor id changes; the other filter fields come from the current state.
    model.setFilter(state.filter.copy(actorId = id))
}
