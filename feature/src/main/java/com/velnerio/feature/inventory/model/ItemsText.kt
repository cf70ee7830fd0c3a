package com.velnerio.feature.inventory.model

import java.util.UUID

/**
 * 품목 줄의 글 형태(itemsText): "투어벨벳 10개, 샤프트 A 2자루". 줄마다 "이름 수량단위"이고 쉼표나 줄바꿈으로 나눈다.
 * 끝의 수량이 없으면 1개로 읽는다. [format]과 [parse]는 서로 되돌린다(이름에 쉼표가 없을 때).
 */
object ItemsText {
    /**
     * The quantity is at most 9 digits, so toInt cannot overflow; a longer number fails the match
     * and the whole part becomes a name with quantity 1.
     */
    private val Line = Regex("""^(.*\S)\s+(\d{1,9})\s*([^\d\s]*)$""")

    fun format(items: List<InventoryItem>): String =
        items.joinToString(", ") { "${it.name.trim()} ${it.qty}${it.unit.trim()}" }

    fun parse(text: String?, newId: () -> String = { UUID.randomUUID().toString() }): List<InventoryItem> =
        text.orEmpty().split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.map { part ->
            val m = Line.find(part)
            if (m == null) InventoryItem(newId(), part)
            else InventoryItem(newId(), m.groupValues[1], m.groupValues[2].toInt(), m.groupValues[3])
        }
}
