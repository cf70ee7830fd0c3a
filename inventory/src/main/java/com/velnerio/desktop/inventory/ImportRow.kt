/*
 * Holds one import row as its raw cell texts alongside the parsed date, category and amount, plus
 * any problems keyed by field.
 */
package com.velnerio.desktop.inventory

import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.LocalDate

/** A row read for import together with the per-cell problems. */
data class ImportRow(
    val rowNumber: Int,
    val id: String,
    val dateText: String,
    val categoryText: String,
    val amountText: String,
    val items: String,
    val memo: String,
    val date: LocalDate?,
    val category: InventoryCategory?,
    val amount: Long?,
    val problems: Map<ImportField, String>,
) {
    /**
     * A row counts as valid only when no field has a problem recorded.
     */
    val valid: Boolean get() = problems.isEmpty()
}
