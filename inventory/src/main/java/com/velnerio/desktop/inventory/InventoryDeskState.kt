/*
 * Holds one immutable snapshot of the inventory desk: load status, fetched records, stock and
 * categories, buffered edits with per-row states, and saving and refresh-error flags.
 */
package com.velnerio.desktop.inventory

import com.velnerio.desktop.ui.LoadState
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.feature.inventory.server.WireCategory
import com.velnerio.feature.inventory.server.WireRecord
import com.velnerio.feature.inventory.server.WireStock

/**
 * Defaults describe the starting state: Loading, empty lists, seq 0, no edits, not saving, no
 * refresh error; since every field is a val, any change needs a new instance, such as from copy().
 */
data class InventoryDeskState(
    val load: LoadState = LoadState.Loading,
    val records: List<WireRecord> = emptyList(),
    val stock: List<WireStock> = emptyList(),
    val categories: List<WireCategory> = emptyList(),
    val seq: Long = 0L,
    val edits: EditBuffer = EditBuffer(),
    val rowStates: Map<String, RowState> = emptyMap(),
    val saving: Boolean = false,
    val refreshError: String? = null,
)
