package com.velnerio.desktop.shell

/** 셸 UI 스냅샷 — 로딩 여부, 메뉴 목록과 그 출처, 오프라인 여부. */
data class ShellState(
    val loading: Boolean = true,
    val menus: List<DesktopMenu> = emptyList(),
    val fromServer: Boolean = false,
    val serverUnreachable: Boolean = false,
)
