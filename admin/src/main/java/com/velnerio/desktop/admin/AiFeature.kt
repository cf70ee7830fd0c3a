/*
 * Shows the "ai" admin screen: keeps one AiAdminModel per user, calls load on first show and on
 * each refresh tick, then draws AiScreen.
 */
package com.velnerio.desktop.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext

object AiFeature : DesktopFeature {
    override val menuKey = "ai"

    @Composable
    override fun Content(context: FeatureContext) {
        // Keyed on user id, so another user gets a fresh model.
        val model = remember(context.user.id) {
            AiAdminModel(context.client, context.checked)
        }
        val tick = context.refreshTick.collectAsState().value
        LaunchedEffect(model, tick) { model.load() }
        AiScreen(model, context)
    }
}
