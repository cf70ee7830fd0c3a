/*
 * Plugs the chat view into the desktop feature set under its menu key. It builds a model from the
 * context's client and checked value and hands that model to the screen.
 */
package com.velnerio.desktop.lessons

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext

/** 채팅 보기 화면. 사용자가 바뀌면 모델을 새로 만들고, [FeatureContext]의 refreshTick이 바뀔 때마다
 *  다시 불러온다. */
internal object ChatViewFeature : DesktopFeature {

    override val menuKey: String = "chat_view"

    @Composable
    override fun Content(context: FeatureContext) {
        val userId = context.user.id
        val model = remember(userId) { ChatViewModel(context.client, context.checked) }
        val tick by context.refreshTick.collectAsState()
        // Keying on tick also runs load on first composition, so the screen fills before any
        // refresh.
        LaunchedEffect(tick) { model.load() }
        ChatViewScreen(model = model)
    }
}
