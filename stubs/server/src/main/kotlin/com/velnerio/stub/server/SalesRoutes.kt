// STAND-IN: the shop server's contract and member endpoints, written from the desktop client's calls (see
// StandInServer.kt). Contracts and members live in the tables "contracts" and "members" in the client's wire
// shape (DeskContract / DeskMember), plus memberId / createdById on a contract. Members are made or matched
// from the contracts' name and phone; a pro who writes a contract becomes the member's main pro.
package com.velnerio.stub.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.LocalDate

fun Router.salesRoutes() {
    store.undoers["contract."] = { entry, _ -> undoContract(store, entry) }
    store.undoers["member."] = { entry, _ -> undoMember(store, entry) }
    // Every contract (or one member's, with memberId), in pages of `limit` with an opaque cursor.
    get("/contracts") { call ->
        val a = call.require("contract.read")
        val memberId = call.query["memberId"]?.takeIf { it.isNotEmpty() }
        val all = call.store.table(CONTRACTS).values.filter { memberId == null || it.text("memberId") == memberId }
        val (items, next) = call.page(all)
        val memberName = memberId?.let { call.store.table(MEMBERS)[it]?.text("name") }
        call.store.access(a, if (memberId != null) "contract.read" else "contract.list", memberName, items.size)
        Reply.json(pageOf(items, next))
    }

    // One contract. The id comes from the client and a failed save is retried with it, so a known id answers
    // the contract already made instead of making a second one.
    post("/contracts") { call ->
        val a = call.require("contract.write")
        val store = call.store
        val body = runCatching { stubJson.decodeFromString(ContractIn.serializer(), call.text) }
            .getOrElse { throw HttpFail(400, "bad_request", "요청 내용을 읽지 못했어요.") }
        val contracts = store.table(CONTRACTS)
        contracts[body.id]?.let { return@post Reply.json(buildJsonObject { put("contract", it) }) }
        if (body.name.isBlank()) throw HttpFail(400, "name_required", "이름이 필요해요.")
        if (body.contractDate != null && runCatching { LocalDate.parse(body.contractDate) }.isFailure) {
            throw HttpFail(400, "bad_date", "계약일은 2026-11-16처럼 보내 주세요.")
        }
        val member = store.memberFor(body.name.trim(), body.phone.filter(Char::isDigit), a)
        val now = store.now()
        val contract = buildJsonObject {
            put("id", body.id.ifEmpty { store.uuid() })
            put("name", body.name.trim())
            put("phone", body.phone.filter(Char::isDigit))
            putJsonArray("joinRoutes") { body.joinRoutes.forEach { add(JsonPrimitive(it)) } }
            put("joinRouteOther", body.joinRouteOther)
            putJsonArray("paymentMethods") { body.paymentMethods.forEach { add(JsonPrimitive(it)) } }
            putJsonObject("paymentAmounts") { body.paymentAmounts.forEach { (k, v) -> put(k, v) } }
            put("notes", body.notes)
            put("amount", body.amount)
            put("contractDate", body.contractDate)
            put("photoId", body.photoId)
            put("aiRead", body.aiModel != null)
            put("edited", body.edited)
            // What the AI was unsure of stays flagged until a person has corrected the row.
            putJsonArray("needsCheck") { if (!body.edited) aiNeedsCheck(body.rawAiJson).forEach { add(JsonPrimitive(it)) } }
            put("createdAt", now)
            put("updatedAt", now)
            put("createdByName", a.name)
            put("createdById", a.id)
            put("memberId", member.text("id"))
        }
        contracts[contract.text("id")] = contract
        store.table(MEMBERS)[member.text("id")] = member.with("contractCount" to JsonPrimitive(member.long("contractCount") + 1))
        store.audit(a, "contract.create", contract.text("id"), null, contract)
        Reply.json(buildJsonObject { put("contract", contract) })
    }

    // Members the caller may see (member.all: everyone; member.read: the caller's own members), paged.
    get("/members") { call ->
        val a = call.requireMembers()
        val all = call.store.table(MEMBERS).values.filter { a.has("member.all") || it.mainProId() == a.id }
        val (items, next) = call.page(all)
        call.store.access(a, "member.list", null, items.size)
        Reply.json(pageOf(items.map { call.store.withLessons(it) }, next))
    }

    get("/members/{id}") { call ->
        val a = call.requireMembers()
        val member = call.store.table(MEMBERS)[call.param("id")]
            ?.takeIf { a.has("member.all") || it.mainProId() == a.id }
            ?: throw HttpFail(404, "not_found", "회원을 찾을 수 없어요.")
        call.store.access(a, "member.read", member.text("name"), 1)
        Reply.json(buildJsonObject { put("member", call.store.withLessons(member)) })
    }

    // STAND-IN: the shop's vision AI is not rebuilt. This answers plainly from the request: a contract dated on
    // the request's day, with the fields it cannot read left empty and flagged for review, in the result shape
    // ContractAiParser reads. No stored AI key answers ai_key_missing; the same scanId answers from the cache.
    post("/ai/contract-scan") { call ->
        call.cachedAiScan("contract_scans", "contract_scan",
            { it.text("scanId").ifEmpty { throw HttpFail(400, "bad_request", "scanId가 없어요.") } }) { body ->
            buildJsonObject {
                put("isContract", true)
                put("contractDate", body.text("today").ifEmpty { null })
                put("notes", (body["ocrLines"] as? JsonArray).orEmpty().joinToString(" ") { (it as? JsonPrimitive)?.contentOrNull.orEmpty() })
                putJsonArray("needsCheck") { listOf("name", "phone", "joinRoutes", "paymentMethods", "amount", "contractDate").forEach { add(JsonPrimitive(it)) } }
            }
        }
    }

    // ---- phone-app input (no sign-in): what the member's app and the pro's app set on a member ----
    post("/stub/members/{id}") { call ->
        val store = call.store
        val members = store.table(MEMBERS)
        val before = members[call.param("id")] ?: throw HttpFail(404, "not_found", "회원을 찾을 수 없어요.")
        val body = call.json()
        val changes = mutableMapOf<String, JsonElement>()
        body.text("mainProId").takeIf { it.isNotEmpty() }?.let { id ->
            val pro = store.account(id)?.takeIf { "pro" in it.roles } ?: throw HttpFail(400, "bad_request", "프로를 찾을 수 없어요.")
            changes["mainPro"] = buildJsonObject { put("id", pro.id); put("name", pro.name) }
        }
        listOf("level", "linked", "notes").forEach { k -> body[k]?.let { changes[k] = it } }
        val after = before.with(*changes.toList().toTypedArray())
        members[after.text("id")] = after
        store.audit(null, "member.update", after.text("id"), before, after, undo = "no")
        Reply.json(buildJsonObject { put("member", after) })
    }
}

private const val CONTRACTS = "contracts"
private const val MEMBERS = "members"

/** The POST /contracts body. */
@Serializable
private data class ContractIn(
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val joinRoutes: List<String> = emptyList(),
    val joinRouteOther: String? = null,
    val paymentMethods: List<String> = emptyList(),
    val paymentAmounts: Map<String, Long> = emptyMap(),
    val notes: String = "",
    val amount: Long? = null,
    val contractDate: String? = null,
    val photoId: String? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    val edited: Boolean = false,
)

private fun JsonObject.mainProId(): String? = (this["mainPro"] as? JsonObject)?.text("id")

private fun pageOf(items: List<JsonObject>, next: String?): JsonObject = buildJsonObject {
    putJsonArray("items") { items.forEach { add(it) } }
    put("next", next)
}

/** One page of [all]: `limit` (1..500, default 500) from the offset in `cursor`; next is null on the last page. */
private fun Call.page(all: List<JsonObject>): Pair<List<JsonObject>, String?> {
    val limit = (query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
    val from = query["cursor"]?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: throw HttpFail(400, "bad_cursor", "목록을 처음부터 다시 받아 주세요.") } ?: 0
    val items = all.drop(from).take(limit)
    return items to (from + limit).takeIf { it < all.size }?.toString()
}

private fun Call.requireMembers(): Account {
    val a = require()
    if (!a.has("member.read") && !a.has("member.all")) throw HttpFail(403, "forbidden", "권한이 없어요.")
    return a
}

/** Undo of contract.create: the contract goes away and its member counts one less. */
private fun undoContract(store: Store, entry: AuditRecord): List<String> {
    val made = entry.after as? JsonObject ?: return emptyList()
    store.table(CONTRACTS).remove(made.text("id"))
    val members = store.table(MEMBERS)
    members[made.text("memberId")]?.let { m ->
        members[m.text("id")] = m.with("contractCount" to JsonPrimitive((m.long("contractCount") - 1).coerceAtLeast(0)))
    }
    return emptyList()
}

/** Undo of member.create / member.update: `before` comes back; a made member stays while contracts point at it. */
private fun undoMember(store: Store, entry: AuditRecord): List<String> {
    val members = store.table(MEMBERS)
    val before = entry.before as? JsonObject
    if (before != null) {
        members[before.text("id")] = before
        return emptyList()
    }
    val id = (entry.after as? JsonObject)?.text("id") ?: return emptyList()
    if (store.table(CONTRACTS).values.any { it.text("memberId") == id }) return listOf("member")
    members.remove(id)
    return emptyList()
}

/** The member with this name and phone, or a new one (audited); a pro writing the contract becomes its main pro. */
private fun Store.memberFor(name: String, phone: String, actor: Account): JsonObject {
    val members = table(MEMBERS)
    val found = members.values.firstOrNull { it.text("name") == name && it.text("phone") == phone }
    val pro = actor.takeIf { "pro" in it.roles }?.let { buildJsonObject { put("id", it.id); put("name", it.name) } }
    if (found != null) {
        if (found.mainProId() != null || pro == null) return found
        val after = found.with("mainPro" to pro)
        members[after.text("id")] = after
        audit(actor, "member.update", after.text("id"), found, after)
        return after
    }
    val made = buildJsonObject {
        put("id", uuid())
        put("name", name)
        put("phone", phone)
        put("mainPro", pro ?: JsonNull)
        put("level", JsonNull)
        put("contractCount", 0)
        put("linked", false)
        put("notes", "")
        put("createdAt", now())
    }
    members[made.text("id")] = made
    audit(actor, "member.create", made.text("id"), null, made)
    return made
}

/** The member as read: its last lesson day and next booking come from the lesson bookings. */
private fun Store.withLessons(member: JsonObject): JsonObject {
    val now = now()
    val mine = table("bookings").values.filter { it.text("memberId") == member.text("id") }
    val last = mine.filter { it.text("status") == "done" }.maxOfOrNull { it.long("startAt") }
    val next = mine.filter { it.text("status") in setOf("requested", "confirmed") && it.long("startAt") > now }.minOfOrNull { it.long("startAt") }
    return member.with(
        "lastLessonDate" to (last?.let { JsonPrimitive(dayOf(it).toString()) } ?: JsonNull),
        "nextBookingAt" to (next?.let(::JsonPrimitive) ?: JsonNull),
    )
}

/** The field keys the AI flagged, from the raw AI answer kept with the contract. */
private fun aiNeedsCheck(raw: String?): List<String> =
    runCatching { (stubJson.parseToJsonElement(raw!!).jsonObject["needsCheck"] as JsonArray).map { (it as JsonPrimitive).content } }
        .getOrDefault(emptyList())
