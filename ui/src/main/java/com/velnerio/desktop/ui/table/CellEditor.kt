/*
 * Closed set of editor kinds for table columns; EditBuffer.invalid looks up each edited cell's
 * column editor and passes it with the cell's text to TableLogic.validate.
 */
package com.velnerio.desktop.ui.table

/**
 * What an editable cell looks like.
 */
sealed interface CellEditor {
    data object Text : CellEditor

    data class Number(
        val allowEmpty: Boolean = true,
        val decimals: Boolean = false,
    ) : CellEditor

    data class Date(
        val allowEmpty: Boolean = true,
    ) : CellEditor

    data class Choice(
        val options: List<Pair<String, String>>,
    ) : CellEditor
}
