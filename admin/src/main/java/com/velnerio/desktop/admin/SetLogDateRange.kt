/*
 * Builds a new filter from the current one, replacing the date bounds and the target with values
 * taken from text input.
 */
package com.velnerio.desktop.admin

import com.velnerio.desktop.ui.table.TableLogic

internal suspend fun setLogDateRange(
    model: LogsModel,
    state: LogsState,
    fromText: String,
    toText: String,
    targetText: String,
) {
    // Both date strings go through TableLogic.parseDate, while the target text is stored as given.
    model.setFilter(
        state.filter.copy(
            from = TableLogic.parseDate(fromText),
            to = TableLogic.parseDate(toText),
            target = targetText,
        ),
    )
}
