/*
 * Holds the fixed table of desktop side menus and picks subsets of it by key. Every lookup works
 * over the single `all` list, so results always keep its order, whatever order the requested keys
 * come in. Unknown keys are dropped without error, and repeated keys never repeat an entry.
 * `fromPermissions` turns the user's permissions into keys through `DesktopMenuKeys` and then
 * reuses `fromKeys`.
 */
package com.velnerio.desktop.shell

import com.velnerio.core.server.model.DesktopMenuKeys
import com.velnerio.core.server.model.User

/** 기본 메뉴 표. */
object DesktopMenus {
    /**
     * The `key` strings are what `byKey` and `fromKeys` compare against, so renaming one changes
     * which incoming keys select that menu.
     */
    val DASHBOARD = DesktopMenu(
        key = "dashboard",
        title = "대시보드",
        group = MenuGroup.WORK,
        summary = "오늘·이번 달 계약과 입고 금액, 승인 대기, 최근 바뀐 것을 한눈에 봐요.",
    )

    val INVENTORY = DesktopMenu(
        key = "inventory",
        title = "재고",
        group = MenuGroup.WORK,
        summary = "입고 기록과 재고 현황을 큰 표로 보고, 엑셀·사진·PDF로 한꺼번에 넣어요.",
    )

    val CONTRACTS = DesktopMenu(
        key = "contracts",
        title = "계약서",
        group = MenuGroup.WORK,
        summary = "계약을 표로 보고 스캔을 크게 확인하고, 엑셀·PDF로 내보내요.",
    )

    val MEMBERS = DesktopMenu(
        key = "members",
        title = "회원",
        group = MenuGroup.WORK,
        summary = "회원 표와 상세(계약·레슨·담당 프로)를 봐요.",
    )

    val LESSONS = DesktopMenu(
        key = "lessons",
        title = "레슨",
        group = MenuGroup.WORK,
        summary = "프로별 주 달력에서 예약을 확정·거절·취소해요.",
    )

    val CHAT_VIEW = DesktopMenu(
        key = "chat_view",
        title = "대화",
        group = MenuGroup.WORK,
        summary = "회원과 프로의 대화를 읽어요. 읽으면 기록이 남아요.",
    )

    val PEOPLE = DesktopMenu(
        key = "people",
        title = "사람·권한",
        group = MenuGroup.ADMIN,
        summary = "가입한 사람, 승인 대기, 역할과 권한, 그 사람의 기기를 관리해요.",
    )

    val AI = DesktopMenu(
        key = "ai",
        title = "AI",
        group = MenuGroup.ADMIN,
        summary = "AI 키, 정확도, 사용량과 한도를 봐요.",
    )

    val LOGS = DesktopMenu(
        key = "logs",
        title = "기록",
        group = MenuGroup.ADMIN,
        summary = "바뀐 기록과 접속·오류 기록을 보고, 되돌릴 수 있는 건 되돌려요.",
    )

    val SETTINGS = DesktopMenu(
        key = "settings",
        title = "설정",
        group = MenuGroup.ADMIN,
        summary = "재고 카테고리, 그립 가격표, 가게 정보를 정해요.",
    )

    val BACKUPS = DesktopMenu(
        key = "backups",
        title = "백업",
        group = MenuGroup.ADMIN,
        summary = "백업 목록을 보고 지금 백업해요.",
    )

    /** 메뉴 순서. 같은 묶음의 메뉴는 여기서 인접하게 놓인다. */
    val all: List<DesktopMenu> = listOf(
        DASHBOARD, INVENTORY, CONTRACTS, MEMBERS, LESSONS, CHAT_VIEW,
        PEOPLE, AI, LOGS, SETTINGS, BACKUPS,
    )

    /**
     * Returns the entry whose key matches exactly, or null if none does; all eleven keys differ,
     * so at most one can match.
     */
    fun byKey(key: String): DesktopMenu? = all.firstOrNull { it.key == key }

    /**
     * Order comes from `all`, not from `keys`: for example, ["logs", "dashboard", "x"] gives
     * [DASHBOARD, LOGS], and an empty list gives an empty result.
     */
    fun fromKeys(keys: List<String>): List<DesktopMenu> = all.filter { it.key in keys }

    /** 사용자 권한만으로 메뉴를 고른다(`DesktopMenuKeys` 로 키를 얻는다). */
    fun fromPermissions(user: User): List<DesktopMenu> =
        fromKeys(DesktopMenuKeys.fromPermissions(user.permissions))
}
