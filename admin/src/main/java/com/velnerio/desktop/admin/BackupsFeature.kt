/*
 * Desktop feature under the backups menu key: builds a model per user, loads it on each refresh
 * tick, then draws the screen.
 */
package com.velnerio.desktop.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext

object BackupsFeature : DesktopFeature {
    override val menuKey = "backups"

    @Composable
    override fun Content(context: FeatureContext) {
        // Keyed on the user id, so switching users builds a fresh model.
        val model = remember(context.user.id) { BackupsModel(context.client, context.checked) }
        // Reload whenever the refresh tick changes.
        val refresh = context.refreshTick.collectAsState().value
        // A change to either key cancels any load still running and starts a new one.
        LaunchedEffect(model, refresh) { model.load() }
        BackupsScreen(model, context)
    }
}
