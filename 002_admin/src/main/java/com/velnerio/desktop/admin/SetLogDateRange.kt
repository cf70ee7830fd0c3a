package com.velnerio.desktop.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.velnerio.desktop.ui.table.TableLogic

internal suspend fun setLogDateRange(
    model: LogsModel,
    state: State<LogsState>,
    fromText: MutableState<String>,
    toText: MutableState<String>,
    targetText: MutableState<String>,
) {
    // Both date texts are parsed and the target text is set in one copy, so a single setFilter
    // call updates them together; every other field is taken from the current filter.
    model.setFilter(
        logsScreenState(state).filter.copy(
            from = TableLogic.parseDate(logsScreenFromText(fromText)),
            to = TableLogic.parseDate(logsScreenToText(toText)),
            target = logsScreenTargetText(targetText),
        ),
    )
}
