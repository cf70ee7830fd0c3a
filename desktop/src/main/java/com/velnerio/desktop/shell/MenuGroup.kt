package com.velnerio.desktop.shell

/** 사이드바 메뉴 그룹. */
enum class MenuGroup(val title: String) {
    /**
     * Enum order follows declaration order; title holds the group's display label.
     */
    WORK("업무"),
    ADMIN("관리"),
}
