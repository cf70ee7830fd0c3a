/*
 * Returns a key callback for the members screen that acts only on Ctrl key-down: F focuses search,
 * E exports the visible members, and any other key returns false so the event is not consumed.
 */
package com.velnerio.desktop.sales

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.velnerio.desktop.ui.ExcelExportState
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.TableColumn

import kotlinx.coroutines.CoroutineScope

/** Ctrl+F(검색) / Ctrl+E(엑셀). */
internal fun membersKeyHandler(
    searchFocus: FocusRequester,
    context: FeatureContext,
    scope: CoroutineScope,
    export: ExcelExportState,
    visible: List<DeskMember>,
    columns: List<TableColumn<DeskMember>>,
): (KeyEvent) -> Boolean {
    return { e ->
        if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) false
        else when (e.key) {
            // runCatching swallows a failed focus request, and the shortcut still counts as
            // handled.
            Key.F -> { runCatching { searchFocus.requestFocus() }; true }
            Key.E -> { doMembersExport(context, scope, export, visible, columns); true }
            else -> false
        }
    }
}
