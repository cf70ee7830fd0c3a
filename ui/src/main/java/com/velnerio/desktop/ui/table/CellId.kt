package com.velnerio.desktop.ui.table

/**
 * A single field within a single row, identified by the row's key and the column id.
 * `Any` rather than `String` because a row key is whatever unambiguously names the row.
 */
data class CellId(val rowKey: Any, val columnId: String)
