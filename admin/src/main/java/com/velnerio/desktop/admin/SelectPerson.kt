package com.velnerio.desktop.admin

/** Selects the single selected key, or nothing when the selection is not exactly one string. */
suspend fun selectPerson(model: PeopleModel, sel: Set<Any>) {
    // An empty set, more than one key, or a non-string key all become null, which clears the
    // selection.
    // Null is passed through so the model can clear any current selection.
    model.select(sel.singleOrNull() as? String)
}
