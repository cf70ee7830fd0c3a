/*
 * Enumerates log filter groups, each with a display label and an optional prefix ending in a dot.
 */
package com.velnerio.desktop.admin

/** 로그 필터 그룹. */
enum class LogArea(val label: String, val prefix: String?) {
    /**
     * ALL is the only entry whose prefix is null.
     */
    ALL("전체", null),
    INVENTORY("재고 기록", "inventory."),
    STOCK("재고 현황", "stock."),
    CONTRACT("계약", "contract."),
    MEMBER("회원", "member."),
    PEOPLE("사람·권한", "user."),
    ROLE("역할 신청", "role_request."),
    AI("AI 설정", "ai."),
    SETTINGS("설정", "settings."),
    LESSON("레슨", "lesson."),
}
