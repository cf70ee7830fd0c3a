package com.velnerio.desktop.ui.table

/**
 * Одна ячейка [PastePlan]: где, чем занять и что в ней стоит сейчас. [problem] — причина,
 * по которой ячейка не пишется.
 *
 * @property columnTitle Заголовок колонки — чтобы предпросмотр говорил человеческим языком.
 * @property problem Почему эта колонка не редактируется. `null`, если запись пройдёт.
 */
data class PasteCell(
    val cell: CellId,
    val columnTitle: String,
    /** Текст, который окажется в ячейке. */
    val value: String,
    /** Текст до вставки. */
    val original: String,
    val problem: String?,
)
