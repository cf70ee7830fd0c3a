package com.velnerio.desktop.ui.table

/**
 * Вставка из буфера обмена — всё, что нужно сказать пользователю, уже посчитано, но в таблицу
 * ещё НИЧЕГО не записано.
 *
 * @property cells Что попадёт в таблицу.
 * @property skipped Сколько клеток пришлось отбросить.
 * @property outside Сколько клеток оказались за краем таблицы.
 */
data class PastePlan(
    val cells: List<PasteCell>,
    val skipped: Int,
    val outside: Int,
) {
    /**
     * Checks only cells, so a plan whose cells were all skipped or outside the table still counts
     * as empty, whatever those counters say.
     */
    val isEmpty: Boolean get() = cells.isEmpty()
}
