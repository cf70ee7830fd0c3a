package com.velnerio.desktop.lessons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext
import kotlinx.coroutines.delay

/**
 * «Дарслар» вкладкаси.
 */
object LessonsFeature : DesktopFeature {
    override val menuKey = "lessons"

    @Composable
    override fun Content(context: FeatureContext) {
        // Модель фойдаланувчи id ўзгарганда қайта яратилади.
        val model = remember(context.user.id) { LessonsModel(context.client, context.checked) }
        val refreshTick by context.refreshTick.collectAsState()
        val windowActive by context.windowActive.collectAsState()
        // Keyed on refreshTick, so every new tick cancels any running load and starts a full
        // reload.
        LaunchedEffect(model, refreshTick) { model.load() }
        // Ойна фаол экан, ҳар 60 сонияда ҳафтани қайта юклайди.
        LaunchedEffect(model, windowActive) {
            // When windowActive turns false the effect restarts and this loop exits, so polling
            // stops while the window is inactive.
            while (windowActive) {
                delay(60_000)
                model.loadWeek()
            }
        }
        // Only lesson.manage.all reaches other pros' schedules; lesson.manage is the pro's own.
        val manageOthers = context.has("lesson.manage.all")
        LessonsScreen(model, manageOthers = manageOthers)
    }
}
