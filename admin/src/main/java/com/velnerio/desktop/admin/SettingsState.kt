/*
 * Immutable snapshot of the settings screen; its defaults describe a fresh screen on the
 * categories tab, still loading, with nothing fetched yet.
 */
package com.velnerio.desktop.admin

import com.velnerio.desktop.ui.LoadState

data class SettingsState(
    val tab: SettingsTab = SettingsTab.CATEGORIES,
    val load: LoadState = LoadState.Loading,
    val categories: List<CategoryItem> = emptyList(),
    val grip: GripSettings? = null,
    val shop: ShopInfo? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
)
