package com.velnerio.desktop.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Дашборд — раздел меню "dashboard". Модель пересоздаётся при смене пользователя;
 * доступ к логам передаётся в неё по permission "logs.read".
 */
object DashboardFeature : DesktopFeature {
    override val menuKey = "dashboard"

    @Composable
    override fun Content(context: FeatureContext) {
        // Перезагрузка при каждом refreshTick; `active` — окно в фокусе, только тогда
        // крутится периодическое обновление.
        val model = remember(context.user.id) { DashboardModel(context.client, context.checked, canReadLogs = context.has("logs.read")) }
        val tick by context.refreshTick.collectAsState()
        val active by context.windowActive.collectAsState()
        // Runs once on first composition and again on every tick change or new model, so opening
        // the screen, or a new user's model, loads without waiting for a tick.
        LaunchedEffect(model, tick) { model.load() }
        // Раз в 60 с, пока окно активно; при неактивном окне цикл останавливается.
        LaunchedEffect(model, active) { while (active) { delay(60_000); model.load() } }
        val state by model.state.collectAsState()
        val scope = rememberCoroutineScope()
        // Manual reloads run in the composition scope and are cancelled when this content leaves
        // the screen.
        DashboardScreen(state) { scope.launch { model.load() } }
    }
}
