/*
 * Runs the whole desktop app in a Compose test window against a StandIn server. The sign-in screen
 * shows first, then sign-in goes through the container's auth object directly and the test waits
 * for the shell to render. Sidebar clicks are checked through the settings callback, which writes
 * the mutableStateOf holder that feeds FlexDesktopApp. Locking is checked last, before the app
 * scope is cancelled.
 */
package com.velnerio.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.velnerio.desktop.platform.DesktopSettings
import com.velnerio.desktop.ui.FlexDesktopTheme
import com.velnerio.testing.StandIn
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The auth gate and the sidebar live in the composables (App.kt, ShellScreen). */
class DesktopAppUiTest {
    @get:Rule
    val ui = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun gateOpensTheShellWhoseSidebarKeepsItsSettings(): Unit = StandIn().use { s ->
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val c = desktopProgram(s.url, tmp.newFolder(), scope)
        val settings = mutableStateOf(DesktopSettings())
        // Each settings change the app reports is stored in the holder, so recomposition passes
        // the new value back in, as a real window would.
        ui.setContent { FlexDesktopTheme { FlexDesktopApp(c, AppKeys(), settings.value) { settings.value = it } } }
        ui.onNodeWithText("PC 프로그램 로그인").assertExists()

        // The gate is expected to follow the auth state on its own; the wait below allows up to 10
        // seconds for the shell's sidebar to appear.
        runBlocking { c.auth.login(StandIn.ADMIN_ID, StandIn.ADMIN_PASSWORD) }
        ui.waitUntil(10_000) { ui.onAllNodesWithText("사람·권한").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("회원").performClick()
        ui.waitForIdle()
        assertEquals("members", settings.value.lastMenu)
        ui.onNodeWithText("« 메뉴 접기").performClick()
        ui.waitForIdle()
        assertTrue(settings.value.menuCollapsed)

        ui.onNodeWithText("잠그기 (Ctrl+L)").performClick()
        ui.waitUntil(5_000) { ui.onAllNodesWithText("PC를 잠갔어요").fetchSemanticsNodes().isNotEmpty() }
        scope.cancel()
    }
}
