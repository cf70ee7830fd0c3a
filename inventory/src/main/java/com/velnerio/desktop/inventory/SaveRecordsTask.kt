/*
 * Merges edits into the base items, drops blank-named lines, saves through the callback, and
 * reports the outcome as a message paired with an error flag.
 */
package com.velnerio.desktop.inventory

import androidx.compose.runtime.MutableState

import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.feature.inventory.model.InventoryItem

internal suspend fun SaveRecordsTask(
    onSaveItems: suspend (List<InventoryItem>) -> SaveOutcome,
    base: MutableState<List<InventoryItem>>,
    edits: MutableState<EditBuffer>,
    message: MutableState<Pair<String, Boolean>>,
) {
    // 편집 내용을 원본 항목에 합치고, 이름이 빈 줄은 저장하지 않는다.
    val items =
        mergeLines(recordDetailBase(base), recordDetailEdits(edits))
            .filter { it.name.isNotBlank() }
    setRecordDetailMessage(
        message,
        when (val r = onSaveItems(items)) {
            // Only Saved gives false; Failed and Conflict both show their own message flagged as
            // an error.
            SaveOutcome.Saved -> "저장했어요." to false
            is SaveOutcome.Failed -> r.message to true
            is SaveOutcome.Conflict -> r.message to true
        },
    )
}
