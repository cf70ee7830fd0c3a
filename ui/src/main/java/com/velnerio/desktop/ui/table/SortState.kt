package com.velnerio.desktop.ui.table

/**
 * Текущая сортировка таблицы: по какой колонке и в какую сторону.
 *
 * @property columnId Id колонки ([TableColumn.id]).
 * @property ascending True — по возрастанию.
 */
data class SortState(val columnId: String, val ascending: Boolean = true) {
    /**
     * Состояние после клика по заголовку [columnId]: новая колонка сортирует по возрастанию,
     * повторный клик по той же — переворачивает порядок.
     *
     * @param columnId Id колонки, с заголовка которой кликнули.
     * @return Новое состояние сортировки.
     */
    fun next(columnId: String): SortState =
        if (columnId == this.columnId) copy(ascending = !ascending)
        else SortState(columnId, ascending = true)
}
