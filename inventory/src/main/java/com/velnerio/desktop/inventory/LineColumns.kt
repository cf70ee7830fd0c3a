package com.velnerio.desktop.inventory

import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.feature.inventory.model.InventoryItem

/** 라인 그리드 컬럼 키 상수. */
internal object LineColumns {
    /**
     * These keys must match the line grid's column ids.
     */
    const val NAME = "name"
    const val QTY = "qty"
    const val UNIT = "unit"
}

/** 품목 줄 표의 편집(행 키 = 품목 id)을 원래 줄에 합친다. 읽을 수 없는 수량은 원래 수량으로 둔다. */
fun mergeLines(base: List<InventoryItem>, edits: EditBuffer): List<InventoryItem> = base.map { item ->
    val e = edits.row(item.id)
    if (e.isEmpty()) item
    else item.copy(
        name = e[LineColumns.NAME]?.trim() ?: item.name,
        qty = e[LineColumns.QTY]?.let { TableLogic.parseNumber(it)?.toInt() } ?: item.qty,
        unit = e[LineColumns.UNIT]?.trim() ?: item.unit,
    )
}
