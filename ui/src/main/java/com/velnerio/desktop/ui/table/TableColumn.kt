package com.velnerio.desktop.ui.table

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.velnerio.core.export.XCell

/** Описание колонки таблицы: id — ключ колонки, title — заголовок. */
data class TableColumn<T>(
    val id: String,
    val title: String,
    val width: Dp = 140.dp,
    val align: TextAlign = TextAlign.Start,
    val text: (T) -> String,
    val sortKey: ((T) -> Comparable<*>?)? = null,
    val editor: CellEditor? = null,
    val editValue: ((T) -> String)? = null,   // строка для редактора; null → text(row)
    val excel: ((T) -> XCell)? = null,        // значение ячейки при экспорте
    val excelWidth: Int = 14,                 // ширина колонки при экспорте
    val visible: Boolean = true,
) {
    /** Начальное значение редактора. */
    fun startValue(row: T): String = editValue?.invoke(row) ?: text(row)
}
