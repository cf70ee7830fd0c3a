// STAND-IN: the in-memory store of the stand-in server (see StandInServer.kt). Accounts, sessions and
// devices are typed; each part keeps its records as JSON objects in named tables (table("contracts")).
// Every change a part makes goes through audit(); reads of other people's data go through access().
package com.velnerio.stub.server

import com.velnerio.desktop.admin.PermissionRules
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

@Serializable
data class Account(
    val id: String,
    var loginId: String?,
    var passwordHash: String?,
    var name: String,
    var phone: String? = null,
    var birthDate: String? = null,
    var roles: List<String> = emptyList(),
    var permOverrides: Map<String, Boolean> = emptyMap(),
    var status: String = "active",
    var mustChangePassword: Boolean = false,
    var lastLoginAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var version: Int = 1
) {
    val permissions: Set<String> get() = PermissionRules.effective(roles, permOverrides)
    fun has(permission: String): Boolean = permission in permissions

    /** The client's User shape. */
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        loginId?.let { put("loginId", it) }
        put("name", name)
        phone?.let { put("phone", it) }
        birthDate?.let { put("birthDate", it) }
        putJsonArray("roles") { roles.forEach { add(it) } }
        putJsonArray("permissions") { permissions.forEach { add(it) } }
        putJsonObject("permOverrides") { permOverrides.forEach { (k, v) -> put(k, v) } }
        put("status", status)
        put("mustChangePassword", mustChangePassword)
        lastLoginAt?.let { put("lastLoginAt", it) }
        put("createdAt", createdAt)
        put("version", version)
    }
}

@Serializable
data class Device(
    val id: String,
    val accountId: String,
    val installId: String,
    var name: String,
    val isDesktop: Boolean,
    var lastUsedAt: Long? = null,
    var loggedIn: Boolean = true
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("id", id); put("name", name); put("isDesktop", isDesktop)
        lastUsedAt?.let { put("lastUsedAt", it) }
        put("loggedIn", loggedIn)
    }
}

@Serializable
data class Session(val accountId: String, val deviceId: String, val accessToken: String, val refreshToken: String)

@Serializable
data class AuditRecord(
    val id: Long,
    val actorId: String?,
    val actorName: String?,
    val action: String,
    val target: String?,
    val before: JsonElement?,
    val after: JsonElement?,
    val createdAt: Long,
    val undo: String
)

@Serializable
data class AccessRecord(val id: Long, val createdAt: Long, val actorName: String?, val action: String, val memberName: String?, val count: Int?)

@Serializable
data class ErrorRecord(val id: Long, val createdAt: Long, val route: String, val status: Int, val message: String?)

/** What a backup holds: everything but the live sessions. */
@Serializable
data class StoreSnapshot(
    val accounts: List<Account>,
    val devices: List<Device>,
    val tables: Map<String, Map<String, JsonObject>>,
    val audit: List<AuditRecord>,
    val access: List<AccessRecord>
)

class Store(val settings: ServerSettings) {
    val accounts = linkedMapOf<String, Account>()
    val devices = linkedMapOf<String, Device>()
    val sessions = linkedMapOf<String, Session>()
    private val tables = linkedMapOf<String, LinkedHashMap<String, JsonObject>>()
    val audit = mutableListOf<AuditRecord>()
    val access = mutableListOf<AccessRecord>()
    val errors = mutableListOf<ErrorRecord>()

    /** The shop's AI key, set by the admin part; the scan endpoints answer ai_key_missing without it. */
    var aiKey: String? = null

    /**
     * How to undo an audit entry, by action prefix ("inventory.", "user."): each part registers its own.
     * The function restores the entry's `before` and returns the fields it could not restore.
     */
    val undoers = linkedMapOf<String, (AuditRecord, Account) -> List<String>>()
    private var nextId = 1L
    private val random = SecureRandom()

    init {
        val id = settings.adminLoginId
        val pw = settings.adminPassword
        if (!id.isNullOrBlank() && !pw.isNullOrBlank()) {
            addAccount(loginId = id, password = pw, name = "관리자", roles = listOf("admin"))
        }
    }

    fun newId(): Long = nextId++
    fun uuid(): String = UUID.randomUUID().toString()
    fun now(): Long = System.currentTimeMillis()
    fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    fun hash(password: String): String {
        val salt = ByteArray(8).also(random::nextBytes)
        return Base64.getEncoder().encodeToString(salt) + ":" + digest(salt, password)
    }

    fun matches(hash: String?, password: String): Boolean {
        if (hash == null) return false
        val salt = Base64.getDecoder().decode(hash.substringBefore(':'))
        return MessageDigest.isEqual(hash.substringAfter(':').toByteArray(), digest(salt, password).toByteArray())
    }

    private fun digest(salt: ByteArray, password: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(salt + password.toByteArray()))

    fun addAccount(loginId: String?, password: String?, name: String, roles: List<String>, phone: String? = null): Account {
        val a = Account(id = uuid(), loginId = loginId, passwordHash = password?.let(::hash), name = name, roles = roles, phone = phone)
        accounts[a.id] = a
        return a
    }

    fun account(id: String): Account? = accounts[id]
    fun accountByLogin(loginId: String): Account? = accounts.values.firstOrNull { it.loginId.equals(loginId, ignoreCase = true) }
    fun sessionOf(accessToken: String?): Session? = accessToken?.let { sessions[it] }

    /** Ends every session of [accountId] (or only those of [deviceId]). */
    fun endSessions(accountId: String, deviceId: String? = null) {
        sessions.values.removeIf { it.accountId == accountId && (deviceId == null || it.deviceId == deviceId) }
        devices.values.filter { it.accountId == accountId && (deviceId == null || it.id == deviceId) }.forEach { it.loggedIn = false }
    }

    /** A part's records by id, in the order they were put. */
    fun table(name: String): LinkedHashMap<String, JsonObject> = tables.getOrPut(name) { linkedMapOf() }

    /** Writes the audit entry of one change; [undo] is "ok", "personal" or "no". */
    fun audit(actor: Account?, action: String, target: String?, before: JsonElement?, after: JsonElement?, undo: String = "ok"): AuditRecord {
        val r = AuditRecord(newId(), actor?.id, actor?.name, action, target, before, after, now(), undo)
        audit += r
        return r
    }

    /** Writes an access-log entry when [actor] reads other people's data. */
    fun access(actor: Account?, action: String, memberName: String? = null, count: Int? = null) {
        access += AccessRecord(newId(), now(), actor?.name, action, memberName, count)
    }

    /** Logs one AI request of [feature] by [actor] in table "ai_usage" (at 0 KRW: the stand-in costs nothing). */
    internal fun logAiUsage(actor: Account, feature: String) {
        val id = uuid()
        table("ai_usage")[id] = buildJsonObject {
            put("id", id); put("at", now()); put("userId", actor.id); put("name", actor.name)
            put("feature", feature); put("krw", 0.0); put("requests", 1)
        }
    }

    fun logError(route: String, e: Throwable, status: Int = 500) {
        errors += ErrorRecord(newId(), now(), route, status, e.message)
    }

    fun snapshot(): StoreSnapshot = StoreSnapshot(accounts.values.toList(), devices.values.toList(), tables.mapValues { it.value.toMap() }, audit.toList(), access.toList())
}
