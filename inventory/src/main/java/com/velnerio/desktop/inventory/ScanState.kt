/*
 * Keeps the receipt-scan tab's state as an immutable value. The rows property lays each draft's
 * pending edits from the edit buffer over the scanned drafts, so readers see the edited values
 * while the drafts themselves stay unchanged.
 */
package com.velnerio.desktop.inventory

import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.RowState

/** State of the receipt-scan tab. */
data class ScanState(
    val busy: Boolean = false,
    val progress: String? = null,
    val drafts: List<ScanDraft> = emptyList(),
    val problems: List<String> = emptyList(),
    val keyMissing: Boolean = false,
    val edits: EditBuffer = EditBuffer(),
    val rowStates: Map<String, RowState> = emptyMap(),
    val saving: Boolean = false,
    val summary: String? = null,
) {
    /** The drafts with their current edits applied. */
    val rows: List<ScanDraft>
        get() = drafts.map { draft ->
            val edit = edits.row(draft.id)
            // A row with no edits is returned as the same draft instance, so no copy is made.
            if (edit.isEmpty()) {
                draft
            } else {
                // Only these five fields take edited values, but any edited key, even one outside
                // them, removes a matching review flag.
                draft.copy(
                    date = edit["date"] ?: draft.date,
                    category = edit["category"] ?: draft.category,
                    amount = edit["amount"] ?: draft.amount,
                    items = edit["items"] ?: draft.items,
                    memo = edit["memo"] ?: draft.memo,
                    // Editing a field clears its review flag.
                    needsReview = draft.needsReview - edit.keys,
                )
            }
        }
}
