// STAND-IN: the shop server's sign-in endpoints (login, unlock, refresh, logout, password, /me and its devices), written from the
// desktop client's calls, on the stand-in's store (see StandInServer.kt). Not part of the desktop program.
package com.velnerio.stub.server

import com.velnerio.core.server.model.DesktopMenuKeys
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The stand-in's auth endpoints (see StandInServer.kt): sign-in, renewal, sign-out, /me. */
fun Router.authRoutes() {
    post("/auth/login") { call ->
        val body = call.json()
        val a = call.store.accountByLogin(body.textOrNull("loginId").orEmpty())
        if (a == null || !call.store.matches(a.passwordHash, body.textOrNull("password").orEmpty())) {
            throw HttpFail(401, "wrong_password", "아이디나 비밀번호가 맞지 않아요.")
        }
        if (a.status != "active") throw HttpFail(403, "suspended", "정지된 계정이에요. 관리자에게 말씀해 주세요.")
        if (call.isDesktop && !a.has("pc.use")) throw HttpFail(403, "pc_not_allowed", "PC 프로그램을 쓸 권한이 없어요.")
        // Unlocking the screen is not a new sign-in for the people list (lastLoginAt stays).
        val unlock = (body["unlock"] as? JsonPrimitive)?.booleanOrNull == true
        val device = body["device"] as? JsonObject ?: JsonObject(emptyMap())
        val installId = device.textOrNull("clientInstallId") ?: throw HttpFail(400, "bad_request", "기기 정보가 없어요.")
        val d = call.store.devices.values.firstOrNull { it.accountId == a.id && it.installId == installId }
            ?: Device(call.store.uuid(), a.id, installId, "", isDesktop = device.textOrNull("platform") == "desktop").also { call.store.devices[it.id] = it }
        // One session per device: signing in again replaces it.
        call.store.endSessions(a.id, d.id)
        d.name = device.textOrNull("name") ?: d.name
        d.lastUsedAt = call.store.now()
        d.loggedIn = true
        if (!unlock) a.lastLoginAt = call.store.now()
        Reply.json(signedIn(call.store, a, d.id))
    }

    post("/auth/refresh") { call ->
        val token = call.json().textOrNull("refreshToken")
        val s = call.store.sessions.values.firstOrNull { it.refreshToken == token }
            ?: throw HttpFail(401, "expired", "로그인 시간이 지났어요. 다시 로그인해 주세요.")
        val a = call.store.account(s.accountId) ?: throw HttpFail(401, "expired", "로그인 시간이 지났어요. 다시 로그인해 주세요.")
        if (a.status != "active") throw HttpFail(403, "suspended", "정지된 계정이에요. 관리자에게 말씀해 주세요.")
        call.store.sessions.remove(s.accessToken)
        call.store.devices[s.deviceId]?.lastUsedAt = call.store.now()
        Reply.json(signedIn(call.store, a, s.deviceId))
    }

    post("/auth/logout") { call ->
        val s = call.session
        call.store.endSessions(s.accountId, s.deviceId)
        Reply.ok()
    }

    get("/me") { call -> Reply.json(buildJsonObject { put("user", call.require().toJson()) }) }

    // Menus follow the account's permissions; the client reads the same keys.
    get("/me/config") { call ->
        val a = call.require()
        Reply.json(buildJsonObject { putJsonArray("menus") { DesktopMenuKeys.fromPermissions(a.permissions).forEach { add(it) } } })
    }

    post("/me/password") { call ->
        val a = call.require()
        val body = call.json()
        val current = body.textOrNull("currentPassword") ?: throw HttpFail(400, "password_required", "지금 비밀번호를 넣어 주세요.")
        if (!call.store.matches(a.passwordHash, current)) throw HttpFail(400, "wrong_password", "지금 비밀번호가 맞지 않아요.")
        val new = body.textOrNull("newPassword").orEmpty()
        if (new.length < 8 || new.none { it.isLetter() } || new.none { it.isDigit() }) {
            throw HttpFail(400, "weak_password", "새 비밀번호는 8자 이상, 영문과 숫자를 함께 넣어 주세요.")
        }
        a.passwordHash = call.store.hash(new)
        a.mustChangePassword = false
        a.version++
        call.store.audit(a, "user.password_changed", a.id, null, null, undo = "no")
        Reply.json(buildJsonObject { put("user", a.toJson()) })
    }

    get("/me/devices") { call ->
        val a = call.require()
        Reply.json(buildJsonObject {
            putJsonArray("devices") { call.store.devices.values.filter { it.accountId == a.id }.forEach { add(it.toJson()) } }
        })
    }

    delete("/me/devices/{id}") { call ->
        val a = call.require()
        val d = call.store.devices[call.param("id")]?.takeIf { it.accountId == a.id } ?: throw HttpFail(404, "not_found", "기기를 찾을 수 없어요.")
        call.store.endSessions(a.id, d.id)
        call.store.audit(a, "user.device_logout", a.id, null, buildJsonObject { put("device", d.name) }, undo = "no")
        Reply.ok()
    }
}

/** New tokens for [a] on device [deviceId], in the client's sign-in answer shape. */
private fun signedIn(store: Store, a: Account, deviceId: String): JsonObject {
    val s = Session(a.id, deviceId, store.token(), store.token())
    store.sessions[s.accessToken] = s
    return buildJsonObject {
        put("accessToken", s.accessToken)
        put("refreshToken", s.refreshToken)
        put("user", a.toJson())
    }
}

private fun JsonObject.textOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
