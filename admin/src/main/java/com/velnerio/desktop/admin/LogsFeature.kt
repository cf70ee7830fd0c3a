/*
 * Shows the logs screen as a desktop feature, keeping one LogsModel per user and reloading it on
 * each refresh tick.
 */
package com.velnerio.desktop.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext

object LogsFeature : DesktopFeature {
    override val menuKey = "logs"

    @Composable
    override fun Content(context: FeatureContext) {
        // Keyed on user id, so switching users builds a fresh model while recompositions reuse it.
        val model = remember(context.user.id) {
            LogsModel(context.client, context.checked)
        }
        val tick by context.refreshTick.collectAsState()
        // Reruns load whenever the model or tick value changes.
        LaunchedEffect(model, tick) { model.load() }
        LogsScreen(model, context)
    }
}
