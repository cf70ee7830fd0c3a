package com.velnerio.core.server.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import com.velnerio.core.server.serverClientJson

/** The PC menus a set of permissions opens. */
object DesktopMenuKeys {
    /**
     * Menus come back in this order. A menu opens when any one of its permissions is held.
     */
    private val byPermission: List<Pair<String, List<String>>> = listOf(
        "dashboard" to listOf("pc.use"),
        "inventory" to listOf("inventory.read"),
        "contracts" to listOf("contract.read"),
        "members" to listOf("member.read", "member.all"),
        "lessons" to listOf("lesson.read", "lesson.manage", "lesson.manage.all"),
        "chat_view" to listOf("chat.read.all"),
        "people" to listOf("people.manage"),
        "ai" to listOf("ai.manage"),
        "logs" to listOf("logs.read"),
        "settings" to listOf("settings.manage"),
        "backups" to listOf("settings.manage"),
    )

    /**
     * Example: ["member.all", "settings.manage"] gives ["members", "settings", "backups"].
     */
    fun fromPermissions(permissions: Collection<String>): List<String> =
        byPermission.filter { (_, needs) -> needs.any { it in permissions } }.map { it.first }
}

/** The body of `GET /me/config`. */
object MeDesktopConfig {
    /** The `menus` list, or null when the body has none or can't be read. */
    fun menusOf(body: String): List<String>? = runCatching {
        // A body that isn't a JSON object throws and reads as null.
        val menus = (serverClientJson.parseToJsonElement(body) as JsonObject)["menus"] as? JsonArray ?: return null
        // One element that isn't a primitive makes the whole list null. A number keeps its text.
        menus.map { (it as JsonPrimitive).content }
    }.getOrNull()
}
