package com.velnerio.desktop.ui.table

/**
 * The set of **fields that differ** from the saved rows — not rows. Only changed fields are stored.
 *
 * Every field is in the buffer or it is not, and [rowKeys] hands over the rows that have any.
 *
 * The buffer holds what the operator has *changed*, not what exists.
 */
data class EditBuffer(
    val cells: Map<CellId, String> = emptyMap(),
) {
    /**
     * True once every edit has been typed back to its saved value, since set removes those
     * entries.
     */
    val isEmpty: Boolean get() = cells.isEmpty()

    /** Distinct touched rows. */
    val rowKeys: List<Any> get() = cells.keys.map { it.rowKey }.distinct()

    /**
     * Record a value: typing a field back to its saved value deletes the entry instead of storing it, so the
     * buffer never holds anything that matches the original.
     */
    fun set(cell: CellId, value: String, original: String): EditBuffer =
        if (value == original) EditBuffer(cells - cell) else EditBuffer(cells + (cell to value))

    /**
     * Null means the field is unchanged; the saved value then applies.
     */
    fun value(cell: CellId): String? = cells[cell]

    /** The edited fields of one row, keyed by column id. */
    fun row(rowKey: Any): Map<String, String> =
        cells.filterKeys { it.rowKey == rowKey }.mapKeys { it.key.columnId }

    /** A discarded row takes its edits with it. */
    fun clearRow(rowKey: Any): EditBuffer = EditBuffer(cells.filterKeys { it.rowKey != rowKey })

    /**
     * Every invalid cell by its id, mapped to the validation message. Cells whose column has no known editor
     * are skipped.
     */
    fun <T> invalid(columns: List<TableColumn<T>>): Map<CellId, String> {
        // If two columns share an id, associateBy keeps the last one's editor.
        val byId = columns.associateBy({ it.id }, { it.editor })
        return cells.mapNotNull { (cell, value) ->
            val editor = byId[cell.columnId] ?: return@mapNotNull null
            // A null from validate means the value is acceptable, so only failing cells appear.
            TableLogic.validate(editor, value)?.let { cell to it }
        }.toMap()
    }
}
