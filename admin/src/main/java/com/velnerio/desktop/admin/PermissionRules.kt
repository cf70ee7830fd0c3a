/*
 * Holds a fixed catalog of permission keys with display labels and groups, the keys each role gets
 * by default, and the extra keys each role may be granted. Per-user state is only a map of Boolean
 * overrides. effective merges the union of role defaults with those overrides, and accepts a true
 * override only for keys in allowedFor. toggled edits overrides so they record only differences
 * from the defaults. A role list containing admin short-circuits to every key, and lockedReason
 * gives the user-facing text explaining why a key cannot be switched on.
 */
package com.velnerio.desktop.admin

object PermissionRules {

    data class Info(val key: String, val label: String, val group: String)

    /**
     * The order of this list is the result order of effective, and admin's defaults are derived
     * from it, so a key added here goes to admin automatically.
     */
    val all: List<Info> = listOf(
        Info("inventory.read", "재고 보기", "재고"),
        Info("inventory.write", "재고 추가·수정", "재고"),
        Info("inventory.delete", "재고 삭제", "재고"),
        Info("contract.read", "계약 보기", "계약서"),
        Info("contract.write", "계약 추가·수정", "계약서"),
        Info("contract.delete", "계약 삭제", "계약서"),
        Info("member.read", "회원 보기", "회원"),
        Info("member.write", "회원 수정", "회원"),
        Info("member.all", "전체 회원 보기", "회원"),
        Info("member.verify", "회원 기록 연결 확인", "회원"),
        Info("progress.write", "진척도 쓰기", "회원"),
        Info("lesson.read", "레슨 보기", "레슨·대화"),
        Info("lesson.manage", "내 레슨 일정 관리", "레슨·대화"),
        Info("lesson.manage.all", "다른 프로의 일정 관리", "레슨·대화"),
        Info("lesson.book", "레슨 예약·취소", "레슨·대화"),
        Info("chat.use", "대화", "레슨·대화"),
        Info("chat.read.all", "모든 대화방 읽기", "레슨·대화"),
        Info("self.contracts", "내 거래 내역 보기", "내 기록"),
        Info("self.progress", "내 진척도 보기", "내 기록"),
        Info("ai.scan", "AI 스캔", "AI"),
        Info("ai.assistant", "AI 비서", "AI"),
        Info("people.manage", "사람·권한 관리", "관리"),
        Info("ai.manage", "AI 키·한도 관리", "관리"),
        Info("logs.read", "기록 보기", "관리"),
        Info("settings.manage", "가게 설정·백업", "관리"),
        Info("export.data", "엑셀 내보내기", "관리"),
        Info("pc.use", "PC 프로그램", "관리")
    )

    val roles: List<String> = listOf("member", "pro", "staff", "admin")

    /**
     * Roles absent from this map contribute nothing, because every lookup uses orEmpty.
     */
    val defaults: Map<String, Set<String>> = mapOf(
        "member" to setOf("lesson.book", "chat.use", "self.contracts", "self.progress", "ai.assistant"),
        "pro" to setOf("contract.read", "contract.write", "member.read", "member.write", "progress.write", "lesson.read", "lesson.manage", "chat.use", "ai.assistant"),
        "staff" to setOf("inventory.read", "inventory.write", "contract.read", "contract.write", "member.all", "ai.scan", "ai.assistant"),
        "admin" to all.map { it.key }.toSet()
    )

    // Permissions a role may be given on top of its defaults
    val grantable: Map<String, Set<String>> = mapOf(
        "member" to emptySet(),
        "pro" to setOf("member.all", "ai.scan"),
        "staff" to setOf("inventory.delete", "member.read", "member.verify", "lesson.read", "pc.use"),
        "admin" to emptySet()
    )

    /**
     * A key not in the catalog is shown as the raw key itself.
     */
    fun label(key: String): String = all.firstOrNull { it.key == key }?.label ?: key

    fun roleLabel(role: String): String = when (role) {
        "member" -> "회원"
        "pro" -> "프로"
        "staff" -> "직원"
        "admin" -> "관리자"
        else -> role
    }

    fun defaultsOf(roles: Collection<String>): Set<String> =
        roles.flatMapTo(mutableSetOf()) { defaults[it].orEmpty() }

    fun allowedFor(roles: Collection<String>): Set<String> =
        if (roles.contains("admin")) {
            all.map { it.key }.toSet()
        } else {
            // This is a union over all roles, so roles pro plus staff allow both default sets and
            // both grantable sets.
            roles.flatMapTo(mutableSetOf()) { (defaults[it].orEmpty()) + (grantable[it].orEmpty()) }
        }

    // Defaults plus allowed overrides, returned in the order of `all`
    fun effective(roles: Collection<String>, overrides: Map<String, Boolean>): Set<String> {
        if (roles.contains("admin")) return all.map { it.key }.toSet()
        val allowed = allowedFor(roles)
        val result = defaultsOf(roles).toMutableSet()
        // A false override removes a key even when it is a default. A true override outside
        // allowed is ignored, so member with ai.scan=true still lacks ai.scan.
        for ((key, value) in overrides) {
            when {
                value && key in allowed -> result.add(key)
                !value -> result.remove(key)
            }
        }
        // Filtering over all keeps catalog order in the insertion-ordered set and drops keys
        // unknown to the catalog.
        return all.map { it.key }.filterTo(mutableSetOf()) { it in result }
    }

    /**
     * Setting a key back to its default value deletes the override instead of storing it. For pro,
     * turning chat.use on removes its entry, while turning it off stores chat.use=false.
     */
    fun toggled(overrides: Map<String, Boolean>, roles: Collection<String>, permission: String, enabled: Boolean): Map<String, Boolean> =
        if (enabled == (permission in defaultsOf(roles))) overrides - permission
        else overrides + (permission to enabled)

    fun lockedReason(roles: Collection<String>, permission: String): String? =
        when {
            roles.contains("admin") -> "관리자는 모든 권한이 있어요"
            permission !in allowedFor(roles) -> {
                // Only staff and pro are checked, in that order. member.read is in staff's
                // grantable set and pro's defaults, so both role labels are joined by a middle
                // dot. A key in neither, such as logs.read, gets the admin-only message.
                val need = listOf("staff", "pro").filter { permission in (defaults[it].orEmpty() + grantable[it].orEmpty()) }
                if (need.isEmpty()) "관리자만 쓸 수 있어요"
                else "${need.joinToString("·") { roleLabel(it) }} 역할이 있어야 켤 수 있어요"
            }
            else -> null
        }
}
