package com.velnerio.desktop.ui.feature

import androidx.compose.runtime.Composable

/**
 * 데스크톱 메뉴 하나. DesktopContainer가 menuKey로 등록하고, 셸이 해당 메뉴를 열 때 Content를 그린다.
 */
interface DesktopFeature {
    val menuKey: String

    @Composable
    fun Content(context: FeatureContext)
}
