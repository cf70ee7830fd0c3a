package com.velnerio.desktop.shell

/**
 * 데스크톱 사이드 메뉴 항목.
 *
 * [group] 은 메뉴의 논리적 묶음이다. [step] 은 그 메뉴가 속한 구현 단계다.
 */
data class DesktopMenu(
    val key: String,
    val title: String,
    val group: MenuGroup,
    val summary: String,
    val step: String,
)
