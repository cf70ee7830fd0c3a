package com.velnerio.desktop.shell

/** 셸의 버튼에 연결되는 동작들. */
internal class ShellActions(
    val onRefresh: () -> Unit,
    val onLock: () -> Unit,
    val onLogout: () -> Unit,
    val onToggleMenu: () -> Unit,
    val onMenuOpened: (String) -> Unit,
)
