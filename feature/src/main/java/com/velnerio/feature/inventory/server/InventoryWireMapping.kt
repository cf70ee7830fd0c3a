package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.ai.AiBox
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.ItemsText
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put

/** 화면 값 ↔ 서버 본문. */
object InventoryWireMapping {

    /** itemsText → 품목 줄. 줄마다 새 id, 카테고리는 기록의 것. 글이 없으면 줄도 없다. */
    fun linesOf(category: InventoryCategory, itemsText: String?, newId: () -> String): List<WireLine> =
        ItemsText.parse(itemsText, newId).map { WireLine(it.id, category.name, it.name, it.qty, it.unit) }

    /**
     * PATCH 본문. version 은 낙관 잠금용이다. [explicitNulls] 이면 null 인 날짜·금액·품목 글을 null 로 적어
     * 보낸다(비운 칸을 지운다); 아니면 null 인 칸은 빼서 "그대로 둠"이 된다.
     */
    fun patchBody(
        version: Long,
        date: String?,
        category: String,
        totalAmount: Long?,
        memo: String,
        itemsText: String?,
        lines: List<WireLine>,
        explicitNulls: Boolean,
    ): JsonObject = buildJsonObject {
        put("version", version)
        putOrNull("date", date?.let(::JsonPrimitive), explicitNulls)
        put("category", category)
        putOrNull("totalAmount", totalAmount?.let(::JsonPrimitive), explicitNulls)
        put("memo", memo)
        putOrNull("itemsText", itemsText?.let(::JsonPrimitive), explicitNulls)
        // Lines are always sent, even as an empty array, unlike date, amount and itemsText, which
        // may be left out.
        put("lines", Json.encodeToJsonElement(lines))
    }

    private fun JsonObjectBuilder.putOrNull(key: String, value: JsonPrimitive?, explicitNulls: Boolean) {
        if (value != null) put(key, value) else if (explicitNulls) put(key, JsonNull)
    }

    /** AI가 짚은 칸의 위치 → {"date":{"x":…,"y":…,"w":…,"h":…}, …}. 없으면 null. */
    fun regionsToWire(regions: Map<InventoryField, AiBox>): JsonObject? =
        if (regions.isEmpty()) null else buildJsonObject {
            regions.forEach { (field, box) ->
                put(field.name.lowercase(), buildJsonObject {
                    put("x", box.x); put("y", box.y); put("w", box.w); put("h", box.h)
                })
            }
        }
}
