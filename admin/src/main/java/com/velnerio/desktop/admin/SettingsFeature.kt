/*
 * Shows the settings screen under the "settings" menu key, loading a per-user model on entry and
 * on each refresh tick.
 */
package com.velnerio.desktop.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext

object SettingsFeature : DesktopFeature {
    override val menuKey = "settings"

    @Composable
    override fun Content(context: FeatureContext) {
        // Keyed on user id, so a different user gets a fresh model.
        val model = remember(context.user.id) {
            SettingsModel(context.client, context.checked)
        }
        val tick by context.refreshTick.collectAsState()
        // A new tick or model cancels any running load and starts another.
        LaunchedEffect(model, tick) { model.load() }
        SettingsScreen(model, context)
    }
}
