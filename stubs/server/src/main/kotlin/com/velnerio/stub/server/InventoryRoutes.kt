// STAND-IN: the shop server's inventory endpoints (change feed, records, trash, and a plain answer in place of the AI inventory scan), written from the
// desktop client's calls, on the stand-in's store (see StandInServer.kt). Not part of the desktop program.
package com.velnerio.stub.server

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.server.RecordsCreateBody
import com.velnerio.feature.inventory.server.WireLine
import com.velnerio.feature.inventory.server.WireRecord
import com.velnerio.feature.inventory.server.WireRecordCreate
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/*
 * STAND-IN: the stand-in server's inventory endpoints (see StandInServer.kt). Records live in table "inventory"
 * and stock rows in "inventory_stock", both in the wire shape the client decodes plus a change number "seq" for
 * the /sync feed. A trashed record stays in the table with deleted=true (the feed's tombstone); a stock row that
 * falls to nothing becomes a tombstone too. Stock is the sum of the item lines of the live records per
 * (category, name). Every change writes its audit entry with before/after as {"record": …}.
 */

private const val RECORDS = "inventory"
private const val STOCK = "inventory_stock"
private const val CONFLICT_TEXT = "다른 사람이 먼저 고쳤어요. 새로 불러온 뒤 다시 고쳐 주세요."

fun Router.inventoryRoutes() {
    store.undoers["inventory."] = { entry, actor -> undoInventory(store, entry, actor) }
    get("/sync") { call ->
        call.require("inventory.read")
        val store = call.store
        val after = call.query["after"]?.toLongOrNull() ?: 0L
        val limit = (call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 2000)
        val top = topSeq(store)
        // A cursor past everything we hold (a restored store) makes the client start over.
        val reset = after > top
        val from = if (reset) 0L else after
        val changed = (store.table(RECORDS).values.map { RECORDS to it } + store.table(STOCK).values.map { STOCK to it })
            .filter { seqOf(it.second) > from }
            .sortedBy { seqOf(it.second) }
        val page = changed.take(limit)
        // A full load (from zero) needs no tombstones.
        val full = from == 0L || call.query["full"] == "1"
        val shown = page.filter { !full || !isDeleted(it.second) }
        Reply.json(buildJsonObject {
            put("seq", page.lastOrNull()?.let { seqOf(it.second) } ?: from)
            put("more", changed.size > page.size)
            put("reset", reset)
            put("records", JsonArray(shown.filter { it.first == RECORDS }.map { it.second }))
            put("stock", JsonArray(shown.filter { it.first == STOCK }.map { it.second }))
            put("categories", categories(store))
        })
    }

    patch("/inventory/records/{id}") { call ->
        val actor = call.require("inventory.write")
        val store = call.store
        val body = call.json()
        val before = liveRecord(store, call.param("id"))
        val version = (body["version"] as? JsonPrimitive)?.longOrNull
        if (version != (before["version"] as? JsonPrimitive)?.longOrNull) throw HttpFail(409, "version_conflict", CONFLICT_TEXT)
        body["category"]?.let { c ->
            if (c !is JsonPrimitive || InventoryCategory.fromStoredOrNull(c.content) == null) throw HttpFail(400, "bad_category", "모르는 카테고리예요.")
        }
        val changes = body.filterKeys { it in setOf("date", "category", "totalAmount", "memo", "itemsText", "lines") }
        val after = write(store, before, changes + bump(before))
        store.audit(actor, "inventory.update", after.id(), wrap(before), wrap(after))
        Reply.json(answer(record = after, stock = restock(store)))
    }

    post("/inventory/records") { call ->
        val actor = call.require("inventory.write")
        val store = call.store
        val body = runCatching { stubJson.decodeFromJsonElement(RecordsCreateBody.serializer(), call.json()) }
            .getOrElse { throw HttpFail(400, "bad_request", "요청 내용을 읽지 못했어요.") }
        if (body.records.isEmpty()) throw HttpFail(400, "bad_request", "저장할 기록이 없어요.")
        // All or nothing: every id and category is checked before anything is written.
        val table = store.table(RECORDS)
        body.records.forEach { r ->
            val old = table[r.id]
            if (old != null && isDeleted(old)) throw HttpFail(409, "id_reused", "같은 기록이 휴지통에 있어요.")
            if (old != null || body.records.count { it.id == r.id } > 1) throw HttpFail(409, "duplicate", "이미 저장된 기록이에요.")
            if (InventoryCategory.fromStoredOrNull(r.category) == null) throw HttpFail(400, "bad_category", "모르는 카테고리예요.")
        }
        val created = body.records.map { r ->
            val rec = newRecord(store, r, actor)
            table[r.id] = rec
            store.audit(actor, "inventory.create", r.id, null, wrap(rec))
            rec
        }
        Reply.json(answer(records = created, stock = restock(store)))
    }

    get("/inventory/trash") { call ->
        call.require("inventory.read")
        val items = call.store.table(RECORDS).values.filter(::isDeleted)
            .sortedByDescending { (it["deletedAt"] as? JsonPrimitive)?.longOrNull ?: 0L }
        Reply.json(buildJsonObject { put("items", JsonArray(items)) })
    }

    // The phone app trashes records; the desktop client only restores them.
    delete("/inventory/records/{id}") { call ->
        val actor = call.require("inventory.delete")
        val store = call.store
        val before = liveRecord(store, call.param("id"))
        val after = write(store, before, bump(before) + mapOf("deleted" to JsonPrimitive(true), "deletedAt" to JsonPrimitive(store.now())))
        store.audit(actor, "inventory.delete", after.id(), wrap(before), wrap(after))
        Reply.json(answer(record = after, stock = restock(store)))
    }

    post("/inventory/records/{id}/restore") { call ->
        val actor = call.require("inventory.write")
        val store = call.store
        val before = store.table(RECORDS)[call.param("id")] ?: throw HttpFail(404, "not_found", "기록을 찾을 수 없어요.")
        if (!isDeleted(before)) throw HttpFail(409, "not_deleted", "휴지통에 없는 기록이에요.")
        val after = write(store, before, bump(before) + mapOf("deleted" to JsonPrimitive(false), "deletedAt" to JsonNull))
        store.audit(actor, "inventory.restore", after.id(), wrap(before), wrap(after))
        Reply.json(answer(record = after, stock = restock(store)))
    }

    // STAND-IN: the shop's vision AI is not rebuilt. This answers plainly from the request: one record dated on
    // the scan date, in the default category, with amount and items left for the person to fill in (flagged for
    // review), in the result shape InventoryAiMapper reads. The same scanId answers from the cache.
    post("/ai/inventory-scan") { call ->
        call.cachedAiScan("inventory_scans", "inventory_scan",
            { (it["scanId"] as? JsonPrimitive)?.content ?: throw HttpFail(400, "bad_request", "scanId가 없어요.") }) { body ->
            buildJsonObject {
                put("supplier", JsonNull)
                putJsonArray("records") {
                    add(buildJsonObject {
                        body["scanDate"]?.let { put("date", it) }
                        put("category", InventoryCategory.DEFAULT.name)
                        put("totalAmount", JsonNull)
                        put("itemsText", (body["ocrLines"] as? JsonArray).orEmpty().joinToString(", ") { (it as? JsonPrimitive)?.content.orEmpty() })
                        putJsonArray("needsReview") { add(JsonPrimitive("date")); add(JsonPrimitive("amount")); add(JsonPrimitive("items")) }
                    })
                }
            }
        }
    }
}

/** Undo of an inventory.* audit entry: puts `before.record` back (no before = it was made then, so it goes to the trash). */
private fun undoInventory(store: Store, entry: AuditRecord, actor: Account): List<String> {
    val table = store.table(RECORDS)
    val id = entry.target ?: return emptyList()
    val current = table[id] ?: return listOf("record")
    val before = ((entry.before as? JsonObject)?.get("record") as? JsonObject)
    val target = before ?: (current + mapOf("deleted" to JsonPrimitive(true), "deletedAt" to JsonPrimitive(store.now())))
    write(store, current, target + bump(current))
    restock(store)
    return emptyList()
}

private operator fun JsonObject.plus(other: Map<String, JsonElement>): JsonObject = JsonObject(LinkedHashMap(this).apply { putAll(other) })
private fun JsonObject.id(): String = (this["id"] as JsonPrimitive).content
private fun seqOf(o: JsonObject): Long = (o["seq"] as? JsonPrimitive)?.longOrNull ?: 0L
private fun isDeleted(o: JsonObject): Boolean = (o["deleted"] as? JsonPrimitive)?.content == "true"
private fun topSeq(store: Store): Long = (store.table(RECORDS).values + store.table(STOCK).values).maxOfOrNull(::seqOf) ?: 0L
private fun wrap(record: JsonObject): JsonObject = buildJsonObject { put("record", record) }

private fun liveRecord(store: Store, id: String): JsonObject {
    val r = store.table(RECORDS)[id] ?: throw HttpFail(404, "not_found", "기록을 찾을 수 없어요.")
    if (isDeleted(r)) throw HttpFail(404, "not_found", "이미 지워진 기록이에요.")
    return r
}

private fun bump(r: JsonObject): Map<String, JsonElement> =
    mapOf("version" to JsonPrimitive(((r["version"] as? JsonPrimitive)?.longOrNull ?: 0L) + 1))

/** Stores [before] with [changes] under a new change number. */
private fun write(store: Store, before: JsonObject, changes: Map<String, JsonElement>): JsonObject {
    val after = before + changes + mapOf("updatedAt" to JsonPrimitive(store.now()), "seq" to JsonPrimitive(topSeq(store) + 1))
    store.table(RECORDS)[after.id()] = after
    return after
}

private fun newRecord(store: Store, r: WireRecordCreate, actor: Account): JsonObject {
    val wire = WireRecord(
        id = r.id, version = 1, date = r.date, category = r.category, totalAmount = r.totalAmount, memo = r.memo,
        itemsText = r.itemsText, lines = r.lines, photoId = r.photoId, source = r.source, createdByName = actor.name,
        createdAt = store.now(),
    )
    return stubJson.encodeToJsonElement(WireRecord.serializer(), wire).jsonObject + buildJsonObject {
        r.scanId?.let { put("scanId", it) }
        r.regions?.let { put("regions", it) }
        r.rawAi?.let { put("rawAi", it) }
        put("editedByUser", r.editedByUser)
        putJsonArray("photos") { r.photos.forEach { add(JsonPrimitive(it)) } }
        put("createdBy", actor.id)
        put("updatedAt", store.now())
        put("seq", topSeq(store) + 1)
    }
}

/** Recounts the stock from the live records' lines; returns the rows that changed (gone ones as tombstones). */
private fun restock(store: Store): List<JsonObject> {
    val lines = ListSerializer(WireLine.serializer())
    val totals = linkedMapOf<Pair<String, String>, Pair<Long, String>>()
    store.table(RECORDS).values.filter { !isDeleted(it) }.forEach { rec ->
        val recLines = runCatching { stubJson.decodeFromJsonElement(lines, rec["lines"] ?: JsonArray(emptyList())) }.getOrDefault(emptyList())
        recLines.forEach { l ->
            val key = (l.category.ifBlank { (rec["category"] as? JsonPrimitive)?.content.orEmpty() }) to l.name.trim()
            val (qty, unit) = totals[key] ?: (0L to l.unit)
            totals[key] = (qty + l.qty) to unit.ifBlank { l.unit }
        }
    }
    val table = store.table(STOCK)
    val changed = mutableListOf<JsonObject>()
    fun put(id: String, row: JsonObject) {
        val old = table[id]
        if (old != null && old - "seq" - "updatedAt" == row) return
        val next = row + mapOf("updatedAt" to JsonPrimitive(store.now()), "seq" to JsonPrimitive(topSeq(store) + 1))
        table[id] = next
        changed += next
    }
    totals.forEach { (key, v) ->
        val id = UUID.nameUUIDFromBytes("${key.first}\u0000${key.second}".toByteArray()).toString()
        put(id, buildJsonObject {
            put("id", id); put("category", key.first); put("name", key.second)
            put("quantity", v.first); put("unit", v.second); put("deleted", false)
        })
    }
    table.values.toList().filter { !isDeleted(it) && (it.cat() to it.name()) !in totals }.forEach {
        put(it.id(), it - "seq" - "updatedAt" + mapOf("quantity" to JsonPrimitive(0), "deleted" to JsonPrimitive(true)))
    }
    return changed
}

private fun JsonObject.cat(): String = (this["category"] as? JsonPrimitive)?.content.orEmpty()
private fun JsonObject.name(): String = (this["name"] as? JsonPrimitive)?.content.orEmpty()

private fun answer(record: JsonObject? = null, records: List<JsonObject> = emptyList(), stock: List<JsonObject>): JsonObject = buildJsonObject {
    record?.let { put("record", it) }
    put("records", JsonArray(records))
    put("stock", JsonArray(stock))
}
