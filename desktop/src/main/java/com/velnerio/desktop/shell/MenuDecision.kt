package com.velnerio.desktop.shell

/** 메뉴 결정 결과 — 메뉴 목록, 서버에서 받았는지, PC 사용이 허용되는지. */
data class MenuDecision(
    val menus: List<DesktopMenu>,
    val fromServer: Boolean,
    val pcAllowed: Boolean,
)
