package com.velnerio.desktop.shell

/** 메뉴 화면 스택의 한 프레임 — 본문 라우터가 이걸로 무엇을 렌더할지 안다. */
sealed interface DesktopScreen {
    /** 메뉴 내부 페이지 — [key]는 화면 키. */
    data class Menu(val key: String) : DesktopScreen
    /** 내 정보(로그인 기기 목록) 화면. */
    data object MyInfo : DesktopScreen
}
