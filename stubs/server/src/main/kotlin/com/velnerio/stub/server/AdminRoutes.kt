// STAND-IN: the shop server's admin endpoints (dashboard statistics, people, AI settings, logs and undo, settings, backups), written from the
// desktop client's calls, on the stand-in's store (see StandInServer.kt). Not part of the desktop program.
package com.velnerio.stub.server

import com.velnerio.desktop.admin.PermissionRules
import com.velnerio.feature.inventory.model.InventoryCategory
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The stand-in's admin endpoints (see StandInServer.kt): statistics, the audit/access/error logs and undo,
 * people and their devices, role requests, link reviews, pros, AI key/quality/limits/usage, shop settings
 * (table "settings": "inventory_categories", "grip", "shop", "ai") and backups (JSON snapshots of the store
 * in [ServerSettings.backupDir]). Role requests and link reviews come from the phone app in real use; here
 * they come in through the plain /stub/... endpoints at the end. AI usage is read from table "ai_usage"
 * ({id, at, userId, name, feature, krw, requests}), which the AI endpoints write.
 */
fun Router.adminRoutes() {
    store.undoers["user."] = { r, _ -> undoUser(store, r) }
    store.undoers["settings."] = { r, _ -> undoSetting(store, r) }
    store.undoers["ai."] = { r, _ -> undoSetting(store, r) }
    // ---- dashboard ----
    get("/stats/overview") { call ->
        val me = call.require()
        val s = call.store
        val from = call.day("from") ?: today()
        val to = call.day("to") ?: today()
        Reply.json(buildJsonObject {
            put("from", from.toString()); put("to", to.toString())
            if (me.has("contract.read")) put("contracts", contractStats(s, from, to))
            if (me.has("inventory.read")) put("inventory", inventoryStats(s, from, to))
            val pending = buildJsonObject {
                if (me.has("people.manage")) put("roleRequests", s.table(REQUESTS).values.count { it.str("status") == "pending" })
                if (me.has("member.verify")) put("linkReviews", s.table(REVIEWS).values.count { it.str("status") == "pending" })
            }
            if (pending.isNotEmpty()) put("pending", pending)
            if (me.has("ai.manage")) putJsonObject("ai") {
                put("todayCost", usage(s, to, to).sumOf { it.dbl("krw") })
                put("monthCost", usage(s, to.withDayOfMonth(1), to).sumOf { it.dbl("krw") })
            }
        })
    }

    // ---- logs ----
    get("/admin/audit") { call ->
        call.require("logs.read")
        val s = call.store
        val action = call.query["action"]?.ifBlank { null }
        val actorId = call.query["actorId"]?.ifBlank { null }
        val target = call.query["target"]?.ifBlank { null }
        val from = call.day("from")
        val to = call.day("to")
        val rows = s.audit.asReversed().filter { r ->
            (action == null || r.action.startsWith(action)) && (actorId == null || r.actorId == actorId) &&
                (target == null || r.target == target) &&
                (from == null || dayOf(r.createdAt) >= from) && (to == null || dayOf(r.createdAt) <= to)
        }
        Reply.json(page(call, rows, { it.id }) { r ->
            JsonObject(stubJson.encodeToJsonElement(AuditRecord.serializer(), r).jsonObject + ("changedSince" to JsonPrimitive(changedSince(s, r))))
        })
    }

    post("/admin/audit/{id}/undo") { call ->
        val me = call.require("logs.read")
        val s = call.store
        val r = s.audit.firstOrNull { it.id == call.param("id").toLongOrNull() } ?: throw HttpFail(404, "not_found", "기록을 찾을 수 없어요.")
        val undoer = s.undoers.entries.firstOrNull { r.action.startsWith(it.key) }?.value
        if (r.undo != "ok" || r.action.endsWith(".undo") || undoer == null) throw HttpFail(400, "cannot_undo", "이 기록은 되돌릴 수 없어요.")
        if (changedSince(s, r)) throw HttpFail(409, "changed_since", "그 뒤에 또 바뀌어서 되돌릴 수 없어요. 지금 내용을 보고 직접 고쳐 주세요.")
        val notRestored = undoer(r, me)
        val u = s.audit(me, r.action.substringBefore('.') + ".undo", r.target, r.after, r.before, "no")
        Reply.json(buildJsonObject {
            putJsonObject("undone") { put("id", r.id); put("action", r.action); r.target?.let { put("target", it) } }
            put("undoAuditId", u.id)
            putJsonArray("notRestored") { notRestored.forEach { add(JsonPrimitive(it)) } }
        })
    }

    get("/admin/access-log") { call ->
        call.require("logs.read")
        Reply.json(page(call, call.store.access.asReversed(), { it.id }) { stubJson.encodeToJsonElement(AccessRecord.serializer(), it) })
    }

    get("/admin/errors") { call ->
        call.require("logs.read")
        val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: 200
        Reply.json(buildJsonObject {
            put("items", JsonArray(call.store.errors.asReversed().take(limit).map { stubJson.encodeToJsonElement(ErrorRecord.serializer(), it) }))
        })
    }

    // ---- people ----
    get("/admin/users") { call ->
        call.require("people.manage")
        Reply.json(buildJsonObject { put("users", JsonArray(call.store.accounts.values.map { it.toJson() })) })
    }

    get("/admin/users/{id}/devices") { call ->
        call.require("people.manage")
        val a = call.person()
        Reply.json(buildJsonObject { put("devices", JsonArray(call.store.devices.values.filter { it.accountId == a.id }.map { it.toJson() })) })
    }

    patch("/admin/users/{id}") { call ->
        val me = call.require("people.manage")
        val s = call.store
        val a = call.person()
        val b = call.json()
        if (b.int("version") != a.version) throw HttpFail(409, "version_conflict", "다른 사람이 먼저 고쳤어요. 새로 불러왔어요.")
        val before = linkedMapOf<String, JsonElement>()
        val after = linkedMapOf<String, JsonElement>()
        val changed = mutableListOf<String>()
        b.str("name")?.trim()?.let {
            if (it.isEmpty()) throw HttpFail(400, "bad_name", "이름을 적어 주세요.")
            if (it != a.name) { a.name = it; changed += "name" }
        }
        b.str("phone")?.filter(Char::isDigit)?.let { if (it != a.phone) { a.phone = it; changed += "phone" } }
        b.str("birthDate")?.trim()?.let {
            if (runCatching { LocalDate.parse(it) }.isFailure) throw HttpFail(400, "bad_date", "생년월일은 1990-01-31처럼 적어 주세요.")
            if (it != a.birthDate) { a.birthDate = it; changed += "birthDate" }
        }
        val oldRoles = a.roles
        val oldStatus = a.status
        (b["roles"] as? JsonArray)?.let { list ->
            val roles = list.map { (it as JsonPrimitive).content }
            if (roles.any { it !in PermissionRules.roles }) throw HttpFail(400, "bad_role", "모르는 역할이 있어요.")
            if (roles.toSet() != a.roles.toSet()) { before["roles"] = strings(a.roles); after["roles"] = strings(roles); a.roles = roles }
        }
        (b["permOverrides"] as? JsonObject)?.let { o ->
            val overrides = o.mapValues { (it.value as JsonPrimitive).booleanOrNull ?: throw HttpFail(400, "bad_request", "권한 값을 읽지 못했어요.") }
            if (overrides.keys.any { k -> PermissionRules.all.none { it.key == k } }) throw HttpFail(400, "bad_permission", "모르는 권한이 있어요.")
            if (overrides != a.permOverrides) { before["permOverrides"] = flags(a.permOverrides); after["permOverrides"] = flags(overrides); a.permOverrides = overrides }
        }
        b.str("status")?.let {
            if (it != "active" && it != "suspended") throw HttpFail(400, "bad_status", "모르는 상태예요.")
            if (it != a.status) { before["status"] = JsonPrimitive(a.status); after["status"] = JsonPrimitive(it); a.status = it }
        }
        if (changed.isEmpty() && after.isEmpty()) return@patch Reply.json(buildJsonObject { put("user", a.toJson()) })
        if (changed.isNotEmpty()) after["changed"] = strings(changed)
        a.version++
        consequences(s, me, a, oldRoles, oldStatus)
        s.audit(me, "user.update", a.id, JsonObject(before), JsonObject(after), if (before.isEmpty()) "personal" else "ok")
        Reply.json(buildJsonObject { put("user", a.toJson()) })
    }

    post("/admin/users/{id}/temp-password") { call ->
        val me = call.require("people.manage")
        val a = call.person()
        if (a.id == me.id) throw HttpFail(400, "self", "내 비밀번호는 내 정보에서 바꿔 주세요.")
        val temp = (1..10).joinToString("") { TEMP_CHARS[random.nextInt(TEMP_CHARS.length)].toString() }
        a.passwordHash = call.store.hash(temp)
        a.mustChangePassword = true
        a.version++
        call.store.endSessions(a.id)
        call.store.audit(me, "user.temp_password", a.id, null, null, "no")
        Reply.json(buildJsonObject { put("tempPassword", temp) })
    }

    delete("/admin/users/{id}/devices/{deviceId}") { call ->
        val me = call.require("people.manage")
        val a = call.person()
        val d = call.store.devices[call.param("deviceId")]?.takeIf { it.accountId == a.id } ?: throw HttpFail(404, "not_found", "기기를 찾을 수 없어요.")
        call.store.endSessions(a.id, d.id)
        call.store.audit(me, "user.device_logout", a.id, null, buildJsonObject { put("device", d.name) }, "no")
        Reply.ok()
    }

    post("/admin/users/{id}/logout-all") { call ->
        val me = call.require("people.manage")
        val a = call.person()
        call.store.endSessions(a.id)
        call.store.audit(me, "user.logout_all", a.id, null, null, "no")
        Reply.ok()
    }

    // ---- role requests ----
    get("/admin/role-requests") { call ->
        call.require("people.manage")
        val status = call.query["status"]
        val list = call.store.table(REQUESTS).values.filter { status == null || it.str("status") == status }
        Reply.json(buildJsonObject { put("requests", JsonArray(list.map { requestWire(call.store, it) })) })
    }

    post("/admin/role-requests/{id}/approve") { call ->
        val me = call.require("people.manage")
        val s = call.store
        val req = pendingRequest(call)
        val a = s.account(req.str("accountId").orEmpty()) ?: throw HttpFail(404, "not_found", "신청한 사람을 찾을 수 없어요.")
        val role = req.str("role").orEmpty()
        val oldRoles = a.roles
        if (role !in a.roles) a.roles = PermissionRules.roles.filter { it in a.roles || it == role }
        (call.json()["overrides"] as? JsonObject)?.forEach { (k, v) ->
            (v as? JsonPrimitive)?.booleanOrNull?.let { on -> a.permOverrides = PermissionRules.toggled(a.permOverrides, a.roles, k, on) }
        }
        a.version++
        val done = decide(s, req, "approved")
        s.audit(me, "role_request.approved", done.str("id"), buildJsonObject { put("roles", strings(oldRoles)) },
            buildJsonObject { put("roles", strings(a.roles)); put("role", role) }, "no")
        Reply.json(buildJsonObject { put("request", requestWire(s, done)); put("user", a.toJson()) })
    }

    post("/admin/role-requests/{id}/reject") { call ->
        val me = call.require("people.manage")
        val done = decide(call.store, pendingRequest(call), "rejected")
        call.store.audit(me, "role_request.rejected", done.str("id"), null, buildJsonObject { put("role", done.str("role")) }, "no")
        Reply.json(buildJsonObject { put("request", requestWire(call.store, done)) })
    }

    // ---- link reviews ----
    get("/members/link-reviews") { call ->
        val me = call.require("member.verify")
        val status = call.query["status"]
        val list = call.store.table(REVIEWS).values.filter { status == null || it.str("status") == status }
        if (list.isNotEmpty()) call.store.access(me, "member.list", count = list.size)
        Reply.json(buildJsonObject { put("items", JsonArray(list.map { reviewWire(call.store, it) })) })
    }

    post("/members/link-reviews/{id}/link") { call ->
        val me = call.require("member.verify")
        val s = call.store
        val review = pendingReview(call)
        val members = s.table("members")
        val memberId = review.str("memberId").orEmpty()
        val member = members[memberId] ?: throw HttpFail(404, "not_found", "회원 기록을 찾을 수 없어요.")
        val linked = JsonObject(member + mapOf("linked" to JsonPrimitive(true), "userId" to JsonPrimitive(review.str("userId"))))
        members[memberId] = linked
        s.table(REVIEWS)[review.str("id")!!] = JsonObject(review + ("status" to JsonPrimitive("linked")))
        s.audit(me, "member.link", memberId, buildJsonObject { put("linked", member["linked"] ?: JsonPrimitive(false)) },
            buildJsonObject { put("linked", true); put("userId", review.str("userId")) }, "no")
        Reply.json(buildJsonObject { put("member", linked) })
    }

    post("/members/link-reviews/{id}/dismiss") { call ->
        val me = call.require("member.verify")
        val review = pendingReview(call)
        call.store.table(REVIEWS)[review.str("id")!!] = JsonObject(review + ("status" to JsonPrimitive("dismissed")))
        call.store.audit(me, "member.decline", review.str("memberId"), null, buildJsonObject { put("userId", review.str("userId")) }, "no")
        Reply.ok()
    }

    // ---- pros (accounts with the pro role; memberCount from table "members" by mainPro.id) ----
    get("/pros") { call ->
        call.require()
        val s = call.store
        val pros = s.accounts.values.filter { "pro" in it.roles }.sortedBy { it.name }
        Reply.json(buildJsonObject {
            put("items", JsonArray(pros.map { p ->
                buildJsonObject {
                    put("id", p.id); put("name", p.name)
                    put("memberCount", s.table("members").values.count { it.obj("mainPro")?.str("id") == p.id })
                    put("accepting", p.status == "active")
                }
            }))
        })
    }

    // ---- AI ----
    get("/admin/ai") { call ->
        call.require("ai.manage")
        val ai = aiSettings(call.store)
        Reply.json(buildJsonObject {
            put("key", keyInfo(call.store))
            put("limits", ai.obj("limits") ?: EMPTY_LIMITS)
            ServerSettings.setting("krw_per_usd")?.toDoubleOrNull()?.let { put("krwPerUsd", it) }
            put("quality", ai.obj("quality") ?: DEFAULT_QUALITY)
            ai.obj("keyTest")?.let { put("keyTest", it) }
        })
    }

    get("/admin/ai/usage") { call ->
        call.require("ai.manage")
        val from = call.day("from") ?: today().withDayOfMonth(1)
        val to = call.day("to") ?: today()
        val rows = usage(call.store, from, to)
        fun by(key: (JsonObject) -> String?, fill: (MutableMap<String, JsonElement>, JsonObject) -> Unit) = JsonArray(
            rows.groupBy(key).map { (_, group) ->
                val row = linkedMapOf<String, JsonElement>()
                fill(row, group.first())
                row["krw"] = JsonPrimitive(group.sumOf { it.dbl("krw") })
                row["requests"] = JsonPrimitive(group.sumOf { it.lng("requests") ?: 1L })
                JsonObject(row)
            })
        Reply.json(buildJsonObject {
            put("from", from.toString()); put("to", to.toString())
            put("totalKrw", rows.sumOf { it.dbl("krw") })
            put("byUser", by({ it.str("userId") }) { m, r -> m["userId"] = r["userId"] ?: JsonNull; m["name"] = r["name"] ?: JsonNull })
            put("byFeature", by({ it.str("feature") }) { m, r -> m["feature"] = r["feature"] ?: JsonNull })
            put("byDay", by({ it.lng("at")?.let(::dayOf)?.toString() }) { m, r -> m["date"] = JsonPrimitive(r.lng("at")?.let(::dayOf)?.toString()) })
        })
    }

    put("/admin/ai/key") { call ->
        val me = call.require("ai.manage")
        val s = call.store
        val key = call.json().str("key")?.trim().orEmpty()
        if (key.length < 8 || key.length > 500 || key.any { it.isWhitespace() }) throw HttpFail(400, "bad_key", "키를 다시 확인해 주세요. 띄어쓰기 없이 붙여 넣어 주세요.")
        val before = keyInfo(s)
        s.aiKey = key
        val test = testKey(s, me)
        s.audit(me, "ai.key_set", "ai.key", buildJsonObject { put("key", before) }, buildJsonObject { put("key", keyInfo(s)) }, "no")
        Reply.json(buildJsonObject { put("key", keyInfo(s)); put("test", test) })
    }

    post("/admin/ai/key/test") { call ->
        val me = call.require("ai.manage")
        Reply.json(testKey(call.store, me))
    }

    delete("/admin/ai/key") { call ->
        val me = call.require("ai.manage")
        val s = call.store
        val before = keyInfo(s)
        s.aiKey = null
        saveAi(s, aiSettings(s) - "keyTest")
        s.audit(me, "ai.key_deleted", "ai.key", buildJsonObject { put("key", before) }, buildJsonObject { put("key", keyInfo(s)) }, "no")
        Reply.ok()
    }

    put("/admin/ai/quality") { call ->
        val me = call.require("ai.manage")
        val s = call.store
        val b = call.json()
        val old = aiSettings(s).obj("quality") ?: DEFAULT_QUALITY
        val next = JsonObject(old + listOf("scan", "assistant").mapNotNull { k ->
            b.str(k)?.let { v -> if (v !in QUALITIES) throw HttpFail(400, "bad_quality", "모르는 정확도예요."); k to JsonPrimitive(v) }
        })
        saveAi(s, aiSettings(s) + ("quality" to next))
        s.audit(me, "ai.quality_set", "ai.quality", buildJsonObject { put("quality", old) }, buildJsonObject { put("quality", next) })
        Reply.json(buildJsonObject { put("quality", next) })
    }

    put("/admin/ai/limits") { call ->
        val me = call.require("ai.manage")
        val s = call.store
        val b = call.json()
        val old = aiSettings(s).obj("limits") ?: EMPTY_LIMITS
        val roles = old.obj("roles").orEmpty().toMutableMap()
        val users = old.obj("users").orEmpty().toMutableMap()
        b.obj("roles")?.forEach { (role, v) ->
            if (role !in PermissionRules.roles) throw HttpFail(400, "bad_role", "모르는 역할이에요.")
            roles[role] = limitOf(v)
        }
        b.obj("users")?.forEach { (id, v) ->
            if (v is JsonNull) users.remove(id)
            else { s.account(id) ?: throw HttpFail(404, "not_found", "사람을 찾을 수 없어요."); users[id] = limitOf(v) }
        }
        val next = buildJsonObject { put("roles", JsonObject(roles)); put("users", JsonObject(users)) }
        saveAi(s, aiSettings(s) + ("limits" to next))
        s.audit(me, "ai.limits_set", "ai.limits", buildJsonObject { put("limits", old) }, buildJsonObject { put("limits", next) })
        Reply.json(buildJsonObject { put("limits", next) })
    }

    // ---- shop settings ----
    get("/admin/inventory/categories") { call ->
        call.require("settings.manage")
        Reply.json(buildJsonObject { put("items", categories(call.store)) })
    }

    put("/admin/inventory/categories") { call ->
        val me = call.require("settings.manage")
        val s = call.store
        val old = categories(s)
        val items = (call.json()["items"] as? JsonArray)?.map { it as JsonObject } ?: throw HttpFail(400, "bad_request", "요청 내용을 읽지 못했어요.")
        if (items.map { it.str("code") }.sortedBy { it } != old.map { (it as JsonObject).str("code") }.sortedBy { it }) {
            throw HttpFail(400, "bad_categories", "카테고리 4개를 모두 보내 주세요.")
        }
        if (items.any { it.str("label").isNullOrBlank() }) throw HttpFail(400, "bad_label", "카테고리 이름을 적어 주세요.")
        val next = JsonArray(items.sortedBy { it.int("sortOrder") ?: 0 }.mapIndexed { i, c ->
            buildJsonObject { put("code", c.str("code")); put("label", c.str("label")!!.trim()); put("description", c.str("description").orEmpty().trim()); put("sortOrder", i + 1) }
        })
        s.table("settings")[CATEGORIES] = buildJsonObject { put("items", next) }
        s.audit(me, "settings.update", CATEGORIES, buildJsonObject { put("items", old) }, buildJsonObject { put("items", next) })
        Reply.json(buildJsonObject { put("items", next) })
    }

    get("/settings/grip") { call ->
        call.require()
        Reply.json(grip(call.store))
    }

    put("/admin/settings/grip") { call ->
        val me = call.require("settings.manage")
        val s = call.store
        val b = call.json()
        val old = grip(s)
        if ((b.int("version") ?: 0) != old.int("version")) throw HttpFail(409, "version_conflict", "다른 사람이 먼저 고쳤어요. 새로 불러왔어요.")
        val catalog = b.obj("catalog") ?: throw HttpFail(400, "bad_request", "요청 내용을 읽지 못했어요.")
        gripProblem(catalog)?.let { throw HttpFail(400, "bad_catalog", it) }
        val next = buildJsonObject { put("version", (old.int("version") ?: 0) + 1); put("catalog", catalog); put("seeded", false) }
        s.table("settings")["grip"] = next
        s.audit(me, "settings.update", "grip", old, next)
        Reply.json(next)
    }

    get("/settings/shop") { call ->
        call.require()
        Reply.json(shop(call.store))
    }

    put("/admin/settings/shop") { call ->
        val me = call.require("settings.manage")
        val s = call.store
        val b = call.json()
        val old = shop(s)
        // The client leaves out a version of 0 (its default), so none means 0.
        if ((b.int("version") ?: 0) != old.int("version")) throw HttpFail(409, "version_conflict", "다른 사람이 먼저 고쳤어요. 새로 불러왔어요.")
        val next = buildJsonObject {
            put("version", (old.int("version") ?: 0) + 1)
            listOf("name", "phone", "address").forEach { put(it, b.str(it).orEmpty().trim()) }
        }
        s.table("settings")["shop"] = next
        s.audit(me, "settings.update", "shop", old, next)
        Reply.json(next)
    }

    // ---- backups: one JSON file per snapshot in settings.backupDir ----
    get("/admin/backups") { call ->
        call.require("settings.manage")
        val files = call.server.settings.backupDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty()
        Reply.json(buildJsonObject {
            put("items", JsonArray(files.sortedByDescending { it.lastModified() }.map { f ->
                buildJsonObject { put("key", f.name); put("size", f.length()); put("uploadedAt", f.lastModified()) }
            }))
        })
    }

    post("/admin/backups") { call ->
        val me = call.require("settings.manage")
        val s = call.store
        val dir = call.server.settings.backupDir.apply { mkdirs() }
        val stamp = BACKUP_NAME.format(Instant.ofEpochMilli(s.now()).atZone(Seoul))
        val file = generateSequence(0) { it + 1 }.map { File(dir, if (it == 0) "$stamp.json" else "$stamp-$it.json") }.first { !it.exists() }
        file.writeText(stubJson.encodeToString(StoreSnapshot.serializer(), s.snapshot()))
        s.audit(me, "backup.create", file.name, null, buildJsonObject { put("size", file.length()) }, "no")
        Reply.json(buildJsonObject { put("key", file.name); put("size", file.length()) })
    }

    // ---- phone-app input (no sign-in): sign-ups, role requests and link reviews ----
    post("/stub/accounts") { call ->
        val b = call.json()
        val loginId = b.str("loginId")?.trim().orEmpty()
        val password = b.str("password").orEmpty()
        if (loginId.isEmpty() || password.length < 8) throw HttpFail(400, "bad_request", "아이디와 8자 이상의 비밀번호를 적어 주세요.")
        if (call.store.accountByLogin(loginId) != null) throw HttpFail(409, "taken", "이미 있는 아이디예요.")
        val a = call.store.addAccount(loginId, password, b.str("name") ?: loginId, listOf("member"), b.str("phone")?.filter(Char::isDigit))
        b.str("birthDate")?.let { a.birthDate = it }
        Reply.json(buildJsonObject { put("user", a.toJson()) })
    }

    post("/stub/role-requests") { call ->
        val b = call.json()
        val a = call.accountOf(b)
        val role = b.str("role").orEmpty()
        if (role !in PermissionRules.roles || role == "member") throw HttpFail(400, "bad_role", "신청할 수 없는 역할이에요.")
        if (role in a.roles) throw HttpFail(400, "has_role", "이미 그 역할이 있어요.")
        val req = buildJsonObject {
            put("id", call.store.uuid()); put("accountId", a.id); put("role", role)
            b.str("note")?.let { put("note", it) }
            put("status", "pending"); put("createdAt", call.store.now())
        }
        call.store.table(REQUESTS)[req.str("id")!!] = req
        Reply.json(requestWire(call.store, req))
    }

    post("/stub/link-reviews") { call ->
        val b = call.json()
        val a = call.accountOf(b)
        val member = call.store.table("members")[b.str("memberId").orEmpty()] ?: throw HttpFail(404, "not_found", "회원 기록을 찾을 수 없어요.")
        val sameName = member.str("name")?.trim() == a.name.trim()
        val samePhone = !a.phone.isNullOrEmpty() && member.str("phone")?.filter(Char::isDigit) == a.phone?.filter(Char::isDigit)
        val match = when {
            sameName && samePhone -> "name_phone"
            sameName -> "name"
            samePhone -> "phone"
            else -> throw HttpFail(400, "no_match", "이름도 번호도 달라서 연결 확인을 만들지 않았어요.")
        }
        val review = buildJsonObject {
            put("id", call.store.uuid()); put("userId", a.id); put("memberId", member.str("id")); put("match", match)
            put("status", "pending"); put("createdAt", call.store.now())
        }
        call.store.table(REVIEWS)[review.str("id")!!] = review
        Reply.json(reviewWire(call.store, review))
    }
}

private const val REQUESTS = "role_requests"
private const val REVIEWS = "link_reviews"
private const val CATEGORIES = "inventory_categories"
private const val TEMP_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
private val QUALITIES = setOf("normal", "accurate", "best")
private val DEFAULT_QUALITY = buildJsonObject { put("scan", "normal"); put("assistant", "normal") }
private val EMPTY_LIMITS = buildJsonObject { putJsonObject("roles") {}; putJsonObject("users") {} }
private val BACKUP_NAME: DateTimeFormatter = DateTimeFormatter.ofPattern("'backup-'yyyyMMdd-HHmmss")
private val random = SecureRandom()

private fun today(): LocalDate = LocalDate.now(Seoul)
private fun parseDay(text: String?): LocalDate? = text?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.lng(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.dbl(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
private operator fun JsonObject.plus(pair: Pair<String, JsonElement>): JsonObject = JsonObject(LinkedHashMap(this).apply { put(pair.first, pair.second) })
private fun strings(list: List<String>) = JsonArray(list.map(::JsonPrimitive))
private fun flags(map: Map<String, Boolean>) = JsonObject(map.mapValues { JsonPrimitive(it.value) })

/** A query date (YYYY-MM-DD), or 400. */
private fun Call.day(name: String): LocalDate? = query[name]?.ifBlank { null }?.let {
    parseDay(it) ?: throw HttpFail(400, "bad_date", "날짜는 2026-01-31처럼 적어 주세요.")
}

/** A record's day: its ISO [field], else the Seoul day of createdAt (epoch ms or ISO text). */
private fun JsonObject.day(field: String): LocalDate? = parseDay(str(field)) ?: lng("createdAt")?.let(::dayOf) ?: parseDay(str("createdAt"))

private fun JsonObject.live(): Boolean = str("deleted") != "true"

/** A newest-first page: `limit` rows older than the `before` cursor, and `next` when more are left. */
private fun <T> page(call: Call, rows: List<T>, id: (T) -> Long, json: (T) -> JsonElement): JsonObject {
    val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 100
    val before = call.query["before"]?.toLongOrNull()
    val left = rows.filter { before == null || id(it) < before }
    val shown = left.take(limit)
    return buildJsonObject {
        put("items", JsonArray(shown.map(json)))
        put("next", if (left.size > limit) JsonPrimitive(id(shown.last())) else JsonNull)
    }
}

/** True when a later entry touched the same target, so undoing this one would overwrite it. */
private fun changedSince(s: Store, r: AuditRecord): Boolean = r.target != null && s.audit.any { it.id > r.id && it.target == r.target }

private fun contractStats(s: Store, from: LocalDate, to: LocalDate): JsonObject {
    val dated = s.table("contracts").values.filter { it.live() }.mapNotNull { c -> c.day("contractDate")?.let { it to c } }
    val shown = dated.filter { it.first in from..to }
    val methods = linkedMapOf<String, Pair<Int, Long>>()
    fun add(method: String, amount: Long) { val (n, sum) = methods[method] ?: (0 to 0L); methods[method] = (n + 1) to (sum + amount) }
    shown.forEach { (_, c) ->
        val amount = c.lng("amount") ?: 0L
        val paid = (c["paymentMethods"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val split = c.obj("paymentAmounts")
        when {
            paid.size == 1 -> add(paid[0], amount)
            paid.size > 1 && split != null && paid.all { split.lng(it) != null } -> paid.forEach { add(it, split.lng(it)!!) }
            paid.size > 1 -> add("UNSPLIT", amount)
        }
    }
    // A person is their phone number (or name without one); new = no contract before [from].
    val person = { c: JsonObject -> c.str("phone")?.filter(Char::isDigit)?.ifEmpty { null } ?: c.str("name").orEmpty() }
    val first = dated.groupBy({ person(it.second) }, { it.first }).mapValues { it.value.min() }
    val people = shown.map { person(it.second) }.toSet()
    return buildJsonObject {
        put("count", shown.size)
        put("amount", shown.sumOf { it.second.lng("amount") ?: 0L })
        put("byMethod", JsonArray(methods.map { (m, v) -> buildJsonObject { put("method", m); put("count", v.first); put("amount", v.second) } }))
        put("byDay", JsonArray(shown.groupBy { it.first }.toSortedMap().map { (d, list) ->
            buildJsonObject { put("date", d.toString()); put("count", list.size); put("amount", list.sumOf { it.second.lng("amount") ?: 0L }) }
        }))
        put("newMembers", people.count { first.getValue(it) >= from })
        put("returningMembers", people.count { first.getValue(it) < from })
    }
}

private fun inventoryStats(s: Store, from: LocalDate, to: LocalDate): JsonObject {
    val shown = s.table("inventory").values.filter { it.live() && it.day("date")?.let { d -> d in from..to } == true }
    return buildJsonObject {
        put("count", shown.size)
        put("amount", shown.sumOf { it.lng("totalAmount") ?: 0L })
        put("byCategory", JsonArray(shown.groupBy { it.str("category").orEmpty() }
            .map { (c, list) -> Triple(c, list.size, list.sumOf { it.lng("totalAmount") ?: 0L }) }
            .sortedByDescending { it.third }
            .map { (c, n, sum) -> buildJsonObject { put("category", c); put("count", n); put("amount", sum) } }))
    }
}

private fun usage(s: Store, from: LocalDate, to: LocalDate): List<JsonObject> =
    s.table("ai_usage").values.filter { r -> r.lng("at")?.let(::dayOf)?.let { it in from..to } == true }

private fun Call.person(): Account = store.account(param("id")) ?: throw HttpFail(404, "not_found", "사람을 찾을 수 없어요.")

/** The account named in a /stub body by `userId` or `loginId`. */
private fun Call.accountOf(b: JsonObject): Account =
    (b.str("userId")?.let(store::account) ?: b.str("loginId")?.let(store::accountByLogin))
        ?: throw HttpFail(404, "not_found", "사람을 찾을 수 없어요.")

/** What follows a change of roles or status: a suspended account is logged out; a pro who stops being one leaves their members and rooms. */
private fun consequences(s: Store, actor: Account, a: Account, oldRoles: List<String>, oldStatus: String) {
    if (a.status == "suspended" && oldStatus != "suspended") s.endSessions(a.id)
    val wasPro = "pro" in oldRoles && oldStatus == "active"
    if (!wasPro || ("pro" in a.roles && a.status == "active")) return
    val members = s.table("members")
    members.entries.filter { it.value.obj("mainPro")?.str("id") == a.id }.forEach { (id, m) ->
        members[id] = m - "mainPro"
        s.audit(actor, "member.pro_cleared", id, buildJsonObject { put("mainPro", m["mainPro"]!!) }, null, "no")
    }
    val rooms = s.table("rooms")
    rooms.entries.filter { it.value.str("proId") == a.id }.forEach { (id, r) -> rooms[id] = r + ("closed" to JsonPrimitive(true)) }
}

/** Undo of user.update: roles, overrides and status come back; personal fields were not kept. */
private fun undoUser(s: Store, r: AuditRecord): List<String> {
    val a = s.account(r.target.orEmpty()) ?: throw HttpFail(404, "not_found", "사람을 찾을 수 없어요.")
    val before = r.before as? JsonObject ?: return emptyList()
    val oldRoles = a.roles
    val oldStatus = a.status
    (before["roles"] as? JsonArray)?.let { list -> a.roles = list.map { (it as JsonPrimitive).content } }
    before.obj("permOverrides")?.let { o -> a.permOverrides = o.mapValues { (it.value as JsonPrimitive).booleanOrNull == true } }
    before.str("status")?.let { a.status = it }
    a.version++
    consequences(s, s.account(r.actorId.orEmpty()) ?: a, a, oldRoles, oldStatus)
    return ((r.after as? JsonObject)?.get("changed") as? JsonArray).orEmpty().map { (it as JsonPrimitive).content }
}

/** Undo of settings.* / ai.*: the kept values go back; a versioned setting moves on to a new version. */
private fun undoSetting(s: Store, r: AuditRecord): List<String> {
    val before = r.before as? JsonObject ?: return emptyList()
    val key = if (r.action.startsWith("ai.")) "ai" else r.target.orEmpty()
    val settings = s.table("settings")
    val current = settings[key] ?: when (key) { "grip" -> grip(s); "shop" -> shop(s); else -> JsonObject(emptyMap()) }
    var restored = JsonObject(current + before)
    current.int("version")?.let { restored = restored + ("version" to JsonPrimitive(it + 1)) }
    if (key == "grip") restored = restored + ("seeded" to JsonPrimitive(false))
    settings[key] = restored
    return emptyList()
}

private fun pendingRequest(call: Call): JsonObject {
    val r = call.store.table(REQUESTS)[call.param("id")] ?: throw HttpFail(404, "not_found", "신청을 찾을 수 없어요.")
    if (r.str("status") != "pending") throw HttpFail(409, "decided", "이미 처리된 신청이에요.")
    return r
}

private fun decide(s: Store, r: JsonObject, status: String): JsonObject =
    (r + ("status" to JsonPrimitive(status)) + ("decidedAt" to JsonPrimitive(s.now()))).also { s.table(REQUESTS)[it.str("id")!!] = it }

/** The client's RoleRequest shape, with the person as they are now. */
private fun requestWire(s: Store, r: JsonObject): JsonObject {
    val a = s.account(r.str("accountId").orEmpty())
    return buildJsonObject {
        put("id", r.str("id")); put("role", r.str("role"))
        a?.let { putJsonObject("user") { put("name", it.name); it.phone?.let { p -> put("phone", p) } } }
        r.str("note")?.let { put("note", it) }
        put("createdAt", r.lng("createdAt")); put("status", r.str("status"))
    }
}

private fun pendingReview(call: Call): JsonObject {
    val r = call.store.table(REVIEWS)[call.param("id")] ?: throw HttpFail(404, "not_found", "연결 확인을 찾을 수 없어요.")
    if (r.str("status") != "pending") throw HttpFail(409, "decided", "이미 처리된 연결 확인이에요.")
    return r
}

/** The client's LinkReview shape: the account and the member record as they are now. */
private fun reviewWire(s: Store, r: JsonObject): JsonObject {
    val a = s.account(r.str("userId").orEmpty())
    val m = s.table("members")[r.str("memberId").orEmpty()]
    return buildJsonObject {
        put("id", r.str("id")); put("match", r.str("match")); put("status", r.str("status")); put("createdAt", r.lng("createdAt"))
        putJsonObject("user") { put("id", a?.id); put("name", a?.name.orEmpty()); a?.phone?.let { put("phone", it) } }
        putJsonObject("member") {
            put("id", r.str("memberId")); put("name", m?.str("name").orEmpty()); m?.str("phone")?.let { put("phone", it) }
            put("contractCount", m?.int("contractCount") ?: s.table("contracts").values.count { it.live() && it.str("memberId") == r.str("memberId") })
            m?.obj("mainPro")?.let { put("mainPro", it) }
        }
    }
}

private fun aiSettings(s: Store): JsonObject = s.table("settings")["ai"] ?: JsonObject(emptyMap())
private fun saveAi(s: Store, ai: JsonObject) { s.table("settings")["ai"] = ai }

private fun keyInfo(s: Store): JsonObject = buildJsonObject {
    val key = s.aiKey
    put("configured", key != null)
    key?.let { put("masked", it.take(3) + "…" + it.takeLast(4)) }
}

/** The stand-in cannot reach the AI service: a key that is set counts as working. The try is logged as usage. */
private fun testKey(s: Store, actor: Account): JsonObject {
    val test = buildJsonObject { put("ok", s.aiKey != null); put("checkedAt", s.now()) }
    saveAi(s, aiSettings(s) + ("keyTest" to test))
    s.logAiUsage(actor, "key_test")
    return test
}

/** An AiLimit with amounts of 0 or less left out (no limit). */
private fun limitOf(v: JsonElement): JsonObject = buildJsonObject {
    (v as? JsonObject)?.let { o ->
        o.lng("dailyKrw")?.takeIf { it > 0 }?.let { put("dailyKrw", it) }
        o.lng("monthlyKrw")?.takeIf { it > 0 }?.let { put("monthlyKrw", it) }
    }
}

/** The shop's categories (also sent in the inventory /sync feed): the saved labels and order, else the app's four in their order. */
internal fun categories(s: Store): JsonArray =
    (s.table("settings")[CATEGORIES]?.get("items") as? JsonArray)?.takeIf { it.isNotEmpty() }
        ?: JsonArray(InventoryCategory.entries.mapIndexed { i, c ->
            buildJsonObject { put("code", c.name); put("label", c.label); put("description", ""); put("sortOrder", i + 1) }
        })

private fun shop(s: Store): JsonObject = s.table("settings")["shop"]
    ?: buildJsonObject { put("version", 0); put("name", ""); put("phone", ""); put("address", "") }

/** The saved grip table, else the built-in one (seeded=true, version 0). */
private fun grip(s: Store): JsonObject = s.table("settings")["grip"] ?: buildJsonObject {
    put("version", 0)
    putJsonObject("catalog") {
        putJsonArray("brands") { add(JsonPrimitive("기본")) }
        putJsonObject("brandAliases") {}
        putJsonArray("grips") {
            add(seedGrip("grip_standard", "표준 그립", 10_000, false, "STANDARD", "처음 바꾸는 분께 무난한 기본 그립이에요."))
            add(seedGrip("grip_putter", "퍼터 그립", 20_000, true, "UNSPECIFIED", "퍼터에 쓰는 그립이에요."))
        }
    }
    put("seeded", true)
}

private fun seedGrip(id: String, model: String, price: Long, putter: Boolean, thickness: String, explanation: String) = buildJsonObject {
    put("id", id); put("brand", "기본"); put("model", model); put("price", price); put("explanation", explanation)
    put("isPutterGrip", putter); put("thickness", thickness); putJsonObject("traits") {}; putJsonArray("aliases") {}
}

/** The same checks as the client's before saving a grip table. */
private fun gripProblem(c: JsonObject): String? {
    val grips = (c["grips"] as? JsonArray)?.map { it as? JsonObject ?: return "그립을 읽지 못했어요." } ?: return "그립이 하나도 없어요."
    return when {
        grips.isEmpty() -> "그립이 하나도 없어요."
        grips.size > 100 -> "그립은 100개까지 둘 수 있어요."
        grips.count { (it["isPutterGrip"] as? JsonPrimitive)?.booleanOrNull == true } != 1 -> "퍼터 그립은 꼭 1개여야 해요."
        grips.map { it.str("id") }.toSet().size != grips.size || grips.any { it.str("id").isNullOrBlank() } -> "id가 겹치는 그립이 있어요."
        grips.any { it.str("brand").isNullOrBlank() } -> "브랜드가 빈 그립이 있어요."
        grips.any { it.str("explanation").isNullOrBlank() } -> "설명이 빈 그립이 있어요."
        // The client leaves out a price of 0 (its default), so none means 0.
        grips.any { (it.lng("price") ?: 0) !in 0..10_000_000 } -> "가격을 확인해 주세요."
        else -> null
    }
}
