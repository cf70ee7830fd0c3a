// STAND-IN: the shop server's lesson and chat endpoints (pros, bookings and their actions, blocks, rooms, messages), written from the
// desktop client's calls, on the stand-in's store (see StandInServer.kt). Not part of the desktop program.
package com.velnerio.stub.server

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.time.LocalDate

/**
 * The stand-in's lesson and chat endpoints (see StandInServer.kt). Records live in the tables "bookings",
 * "blocks", "rooms" and "messages" in the client's wire shape. The phone app makes them in real use; here
 * they come in through the plain /stub/... endpoints at the end.
 */
fun Router.lessonRoutes() {
    store.undoers["lesson."] = undoBooking(store)
    // Pros whose week the caller may see: everyone with lesson.manage.all or (as a non-pro) lesson.read, else only the caller.
    get("/lessons/pros") { call ->
        val a = call.requireLessons()
        val pros = call.store.accounts.values.filter { "pro" in it.roles && it.status == "active" }
            .filter { a.has("lesson.manage.all") || "pro" !in a.roles || it.id == a.id }
            .sortedBy { it.name }
        Reply.json(items(pros.map { buildJsonObject { put("id", it.id); put("name", it.name) } }))
    }
    // A pro's bookings in a date range (Seoul dates of startAt, both ends included).
    get("/lessons/bookings") { call ->
        if (call.query["role"] != "pro") throw HttpFail(400, "bad_request", "프로별로만 볼 수 있어요.")
        val proId = call.readablePro()
        Reply.json(items(call.inRange("bookings", proId)))
    }
    get("/lessons/blocks") { call -> Reply.json(items(call.inRange("blocks", call.readablePro()))) }
    // accept / decline / cancel / complete, each with its status rule; every change is audited.
    post("/lessons/bookings/{id}/{action}") { call ->
        val action = call.param("action")
        val rule = BookingRules[action] ?: throw HttpFail(404, "not_found", "찾을 수 없어요.")
        val bookings = call.store.table("bookings")
        val before = bookings[call.param("id")] ?: throw HttpFail(404, "not_found", "예약을 찾을 수 없어요.")
        val a = call.requireLessons()
        if (!a.has("lesson.manage.all") && !(a.has("lesson.manage") && before.text("proId") == a.id)) {
            throw HttpFail(403, "forbidden", "이 프로의 일정을 바꿀 권한이 없어요.")
        }
        val status = before.text("status")
        if (status !in rule.from) throw HttpFail(409, "conflict", "이미 처리된 예약이라 바꿀 수 없어요.")
        if (action == "complete" && before.long("startAt") > call.store.now()) {
            throw HttpFail(409, "too_early", "레슨 시작 전에는 완료로 바꿀 수 없어요.")
        }
        val after = before.with("status" to JsonPrimitive(rule.to), "updatedAt" to JsonPrimitive(call.store.now()))
        bookings[after.text("id")] = after
        call.store.audit(a, "lesson.$action", after.text("id"), before, after)
        Reply.json(buildJsonObject { put("booking", after) })
    }
    // Every room, for the shop (chat.read.all).
    get("/chat/admin/rooms") { call ->
        call.require("chat.read.all")
        Reply.json(items(call.store.table("rooms").values.sortedByDescending { it.long("lastMessageAt") }))
    }
    // The newest [limit] messages before [beforeSeq] (all the newest without it); the shop's read is logged.
    get("/chat/admin/rooms/{id}/messages") { call ->
        val a = call.require("chat.read.all")
        val room = call.store.table("rooms")[call.param("id")] ?: throw HttpFail(404, "not_found", "대화방을 찾을 수 없어요.")
        val before = call.query["beforeSeq"]?.let { it.toLongOrNull() ?: throw HttpFail(400, "bad_request", "beforeSeq가 숫자가 아니에요.") }
        val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val page = call.store.table("messages").values
            .filter { it.text("roomId") == room.text("id") && (before == null || it.long("seq") < before) }
            .sortedByDescending { it.long("seq") }.take(limit).reversed()
        call.store.access(a, "chat.read", room.text("memberName"), page.size)
        Reply.json(items(page))
    }

    // ---- phone-app input (no sign-in): bookings, blocks, rooms, messages ----
    post("/stub/lessons/bookings") { call ->
        val body = call.json()
        val pro = call.proOf(body)
        val startAt = body.long("startAt").takeIf { it > 0 } ?: throw HttpFail(400, "bad_request", "startAt이 필요해요.")
        val booking = buildJsonObject {
            put("id", call.store.uuid()); put("proId", pro.id); put("proName", pro.name)
            put("memberId", body.text("memberId")); put("memberName", body.text("memberName"))
            put("startAt", startAt); put("endAt", body.long("endAt").takeIf { it > startAt } ?: (startAt + 50 * 60_000))
            put("status", body.text("status").ifEmpty { "requested" }); put("createdAt", call.store.now())
        }
        call.store.table("bookings")[booking.text("id")] = booking
        call.store.audit(null, "lesson.request", booking.text("id"), null, booking, undo = "no")
        Reply.json(buildJsonObject { put("booking", booking) })
    }
    post("/stub/lessons/blocks") { call ->
        val body = call.json()
        val pro = call.proOf(body)
        val startAt = body.long("startAt").takeIf { it > 0 } ?: throw HttpFail(400, "bad_request", "startAt이 필요해요.")
        val block = buildJsonObject {
            put("id", call.store.uuid()); put("proId", pro.id); put("startAt", startAt)
            put("endAt", body.long("endAt").takeIf { it > startAt } ?: (startAt + 60 * 60_000)); put("note", body.text("note"))
        }
        call.store.table("blocks")[block.text("id")] = block
        Reply.json(buildJsonObject { put("block", block) })
    }
    post("/stub/chat/rooms") { call ->
        val body = call.json()
        val pro = body.text("proId").takeIf { it.isNotEmpty() }?.let { call.proOf(body) }
        val room = buildJsonObject {
            put("id", call.store.uuid()); put("memberId", body.text("memberId")); put("memberName", body.text("memberName"))
            put("proId", pro?.id ?: ""); put("proName", pro?.name ?: body.text("proName")); put("lastText", "")
            put("createdAt", call.store.now())
        }
        call.store.table("rooms")[room.text("id")] = room
        Reply.json(buildJsonObject { put("room", room) })
    }
    post("/stub/chat/rooms/{id}/messages") { call ->
        val body = call.json()
        val rooms = call.store.table("rooms")
        val room = rooms[call.param("id")] ?: throw HttpFail(404, "not_found", "대화방을 찾을 수 없어요.")
        val messages = call.store.table("messages")
        val seq = (messages.values.filter { it.text("roomId") == room.text("id") }.maxOfOrNull { it.long("seq") } ?: 0) + 1
        val at = body.long("createdAt").takeIf { it > 0 } ?: call.store.now()
        val message = buildJsonObject {
            put("id", call.store.uuid()); put("roomId", room.text("id")); put("seq", seq)
            put("senderName", body.text("senderName")); put("text", body.text("text")); put("createdAt", at)
        }
        messages[message.text("id")] = message
        rooms[room.text("id")] = room.with("lastText" to JsonPrimitive(message.text("text")), "lastMessageAt" to JsonPrimitive(at))
        Reply.json(buildJsonObject { put("message", message) })
    }
}

/** Which status each booking action needs, and what it leaves. */
private class BookingRule(val from: Set<String>, val to: String)

private val BookingRules = mapOf(
    "accept" to BookingRule(setOf("requested"), "confirmed"),
    "decline" to BookingRule(setOf("requested"), "declined"),
    "cancel" to BookingRule(setOf("requested", "confirmed"), "cancelled"),
    "complete" to BookingRule(setOf("confirmed"), "done"),
)

private fun items(list: List<JsonObject>): JsonObject = buildJsonObject { putJsonArray("items") { list.forEach { add(it) } } }

/** Undo of a booking action: the booking goes back to its `before`; nothing is left out. */
private fun undoBooking(store: Store): (AuditRecord, Account) -> List<String> = { r, _ ->
    (r.before as? JsonObject)?.let { store.table("bookings")[it.text("id")] = it }
    emptyList()
}

/** Signed in with any lesson permission (the lessons menu). */
private fun Call.requireLessons(): Account {
    val a = require()
    if (listOf("lesson.read", "lesson.manage", "lesson.manage.all").none(a::has)) throw HttpFail(403, "forbidden", "권한이 없어요.")
    return a
}

/** The proId of the query, if the caller may read that pro's lessons (lesson.read, lesson.manage.all, or their own). */
private fun Call.readablePro(): String {
    val a = requireLessons()
    val proId = query["proId"]?.takeIf { it.isNotEmpty() } ?: throw HttpFail(400, "bad_request", "proId가 필요해요.")
    if (!a.has("lesson.read") && !a.has("lesson.manage.all") && proId != a.id) {
        throw HttpFail(403, "forbidden", "이 프로의 레슨을 볼 권한이 없어요.")
    }
    return proId
}

/** Records of [table] for [proId] whose startAt falls on a Seoul date within from..to. */
private fun Call.inRange(table: String, proId: String): List<JsonObject> {
    val (from, to) = listOf("from", "to").map {
        runCatching { LocalDate.parse(query[it]) }.getOrElse { throw HttpFail(400, "bad_request", "날짜는 YYYY-MM-DD로 보내 주세요.") }
    }
    return store.table(table).values.filter {
        val day = dayOf(it.long("startAt"))
        it.text("proId") == proId && !day.isBefore(from) && !day.isAfter(to)
    }.sortedBy { it.long("startAt") }
}

private fun Call.proOf(body: JsonObject): Account =
    store.account(body.text("proId"))?.takeIf { "pro" in it.roles } ?: throw HttpFail(400, "bad_request", "프로를 찾을 수 없어요.")
