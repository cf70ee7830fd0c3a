/*
 * Turns audit entries into short Korean display text: field labels, undo status notes and one-line
 * summaries. summary picks a format from the action prefix, and undoNote and canUndo check the
 * same undo conditions.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object LogText {
    /** 필드 키를 표시 이름으로 바꾼다. */
    fun field(name: String): String = when (name) {
        "name" -> "이름"
        "phone" -> "전화번호"
        "birthDate" -> "생년월일"
        else -> name // 모르는 키는 그대로
    }

    /** 되돌리기 상태를 알려 주는 보조 문구. */
    fun undoNote(e: AuditEntry): String? = when {
        // Checked first, so an undo entry is labeled as an undo whatever its own undo flag says.
        e.action.endsWith(".undo") -> "되돌린 기록"
        e.undo == "personal" -> "개인정보라 되돌릴 수 없어요"
        // An "ok" entry that has not changed since gets no note here, which is the case canUndo
        // accepts.
        e.undo == "ok" && e.changedSince -> "그 뒤에 또 바뀌었어요"
        else -> null
    }

    fun canUndo(e: AuditEntry): Boolean =
        e.undo == "ok" && !e.changedSince && !e.action.endsWith(".undo")

    /**
     * 한 줄 요약. 값이 실제로 담긴 필드만 짚는다.
     */
    fun summary(e: AuditEntry): String {
        // Values that are not JSON objects become null, so their fields are simply skipped.
        val after = e.after as? JsonObject
        val before = e.before as? JsonObject
        return when {
            // record 로 감싼 값이 있으면 그것을, 없으면 after 를 읽는다.
            e.action.startsWith("inventory.") -> {
                // Prefers after.record, then before.record, then after itself.
                val rec = (after?.get("record") as? JsonObject)
                    ?: (before?.get("record") as? JsonObject) ?: after
                // Missing fields drop out, e.g. only totalAmount "5000" and itemsText "milk" give
                // "5000 원 · milk".
                listOfNotNull(
                    rec?.str("date"),
                    rec?.str("category"),
                    rec?.str("totalAmount")?.let { "$it 원" },
                    rec?.str("itemsText"),
                ).joinToString(" · ")
            }
            e.action.startsWith("stock.") -> listOfNotNull(
                after?.str("name") ?: before?.str("name"),
                after?.str("quantity")?.let { "수량 $it" },
            ).joinToString(" · ")
            e.action == "user.update" -> listOfNotNull(
                after?.get("roles")?.let { "역할 ${roles(it)}" },
                after?.get("permOverrides")?.let { "권한 바꿈" },
                after?.str("status")?.let { if (it == "suspended") "정지" else "다시 사용" },
                after?.get("changed")?.let { "바뀐 칸: ${names(it)}" },
            ).joinToString(" · ")
            else -> ""
        }
    }

    /**
     * Splits the JSON text, e.g. ["a","b"] gives a and b, each mapped through
     * PermissionRules.roleLabel; any exception yields "".
     */
    private fun roles(v: JsonElement): String = runCatching {
        v.toString().trim('[', ']').split(',').map { PermissionRules.roleLabel(it.trim('"')) }.joinToString("·")
    }.getOrDefault("")

    /**
     * Same splitting, with labels from field, e.g. ["name","phone"] gives "이름, 전화번호".
     */
    private fun names(v: JsonElement): String = runCatching {
        v.toString().trim('[', ']').split(',').map { field(it.trim('"')) }.joinToString(", ")
    }.getOrDefault("")

    /**
     * Only primitives count; a JSON null gives null, and a number gives its text, e.g. 5000
     * becomes "5000".
     */
    private fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull
}
