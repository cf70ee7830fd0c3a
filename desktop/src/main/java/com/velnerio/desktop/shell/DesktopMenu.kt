package com.velnerio.desktop.shell

/**
 * 데스크톱 사이드 메뉴 항목.
 *
 * [group] 은 메뉴의 논리적 묶음이다.
 */
data class DesktopMenu(
    val key: String,
    val title: String,
    val group: MenuGroup,
    val summary: String,
)
