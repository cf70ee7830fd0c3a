package com.velnerio.desktop.ui.table

/** Состояние строки таблицы при сохранении. */
sealed interface RowState {
    /** Обычное состояние, ничего не происходит. */
    data object Normal : RowState

    /** Идёт сохранение. */
    data object Saving : RowState

    /** Строка сохранена. */
    data object Saved : RowState

    /** Конфликт при сохранении; [message] — его описание. */
    data class Conflict(val message: String) : RowState

    /** Сохранение не удалось; [message] — причина. */
    data class Failed(val message: String) : RowState
}
