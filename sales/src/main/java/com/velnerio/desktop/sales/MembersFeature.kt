/*
 * Shows the members list, keeping one MembersModel per user and reloading it on each refresh tick
 * and every minute while the window is active.
 */
package com.velnerio.desktop.sales

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext
import kotlinx.coroutines.delay

object MembersFeature : DesktopFeature {
    override val menuKey = "members"

    @Composable
    override fun Content(context: FeatureContext) {
        // A new user id builds a fresh model with an empty list.
        val model = remember(context.user.id) { MembersModel(context.client, context.checked) }
        val refreshTick by context.refreshTick.collectAsState()
        val windowActive by context.windowActive.collectAsState()
        LaunchedEffect(model, refreshTick) { model.load() }
        // Changing windowActive restarts this effect, so deactivation cancels the loop; on
        // reactivation the first poll waits a full minute.
        LaunchedEffect(model, windowActive) {
            while (windowActive) {
                delay(60_000)
                model.load()
            }
        }
        MembersScreen(model, context)
    }
}
