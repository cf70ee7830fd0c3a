/*
 * Defines the three settings sections, each with a Korean display label.
 */
package com.velnerio.desktop.admin

/**
 * 설정 섹션 3종.
 */
enum class SettingsTab(val label: String) {
    CATEGORIES("재고 카테고리"),
    GRIP("그립 가격표"),
    SHOP("가게 정보"),
}
