/*
 * Plugs a people screen into the desktop shell: a per-user model is reloaded on each refresh tick
 * and handed to PeopleScreen.
 */
package com.velnerio.desktop.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext

/**
 * 人员管理功能.
 */
object PeopleFeature : DesktopFeature {
    override val menuKey = "people"

    @Composable
    override fun Content(context: FeatureContext) {
        // Keyed by user id, so switching users discards the old model and builds a fresh one.
        val model = remember(context.user.id) {
            PeopleModel(
                client = context.client,
                checked = context.checked,
                canVerifyLinks = context.has("member.verify"),
                myId = context.user.id,
            )
        }
        val tick by context.refreshTick.collectAsState()
        // Runs load on first composition and again whenever the model or the tick changes.
        LaunchedEffect(model, tick) { model.load() }
        PeopleScreen(model, context)
    }
}
