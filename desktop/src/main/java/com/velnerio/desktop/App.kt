/*
 * Routes the desktop window between a loading spinner, the login screen, a forced password change,
 * the lock screen and the main shell, driven by the auth state and locked flows from the
 * container's desktopAuth. Auth is started once, and while a user is signed in a coroutine polls
 * for idleness and locks the session. Each branch reassigns the shared AppKeys handlers, so
 * refresh, back and lock shortcuts only act while the shell is shown. The shell branch builds
 * per-user state (shell model, refresh tick, focus flag, table prefs, feature context) and saves
 * menu and column changes back through onSettings.
 */
package com.velnerio.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import com.velnerio.core.server.AuthState
import com.velnerio.desktop.auth.LockScreen
import com.velnerio.desktop.auth.LoginScreen
import com.velnerio.desktop.auth.NewPasswordScreen
import com.velnerio.desktop.auth.signedOutMessage
import com.velnerio.desktop.platform.DesktopSettings
import com.velnerio.desktop.shell.ShellActions
import com.velnerio.desktop.shell.ShellModel
import com.velnerio.desktop.shell.ShellScreen
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.feature.TablePrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Root composable: auth gate → login / forced password change / idle lock / shell. */
@Composable
fun FlexDesktopApp(container: DesktopContainer, keys: AppKeys, settings: DesktopSettings, onSettings: (DesktopSettings) -> Unit) {
    val auth = container.desktopAuth
    val state by auth.state.collectAsState()
    val locked by auth.locked.collectAsState()
    val scope = rememberCoroutineScope()
    // Read through updated state so the running idle loop sees a changed lock setting without
    // being restarted.
    val lockMinutes by rememberUpdatedState(settings.lockMinutes)

    LaunchedEffect(Unit) { auth.start() }

    // Idle auto-lock: poll the last-input stamp; lock past the configured minutes.
    LaunchedEffect(state is AuthState.SignedIn) {
        // The effect is keyed on the boolean, so it restarts only when signed-in status flips, and
        // it is cancelled when the user leaves SignedIn; the early return keeps it from looping
        // while signed out.
        if (state !is AuthState.SignedIn) return@LaunchedEffect
        // Touching the idle tracker first keeps time spent before sign-in from counting toward the
        // lock.
        container.idle.touch()
        while (true) {
            // Polling every 5 s means a 10-minute limit locks somewhere between 10:00 and 10:05 of
            // inactivity.
            delay(5_000)
            if (container.idle.isIdle(lockMinutes)) auth.lock("idle $lockMinutes min")
        }
    }

    when (val s = state) {
        is AuthState.Loading -> Box(Modifier.fillMaxSize().background(FlexColors.Grey100), Alignment.Center) { CircularProgressIndicator(color = FlexColors.Blue500) }
        is AuthState.SignedOut -> {
            // Shortcut handlers become no-ops here, and back returns false.
            keys.onRefresh = {}; keys.onBack = { false }; keys.onLock = {}
            LoginScreen(auth, signedOutMessage(s))
        }
        is AuthState.SignedIn -> {
            when {
                s.user.mustChangePassword -> {
                    keys.onRefresh = {}; keys.onBack = { false }; keys.onLock = {}
                    NewPasswordScreen(auth)
                }
                // Checked after mustChangePassword, so a pending password change wins over the
                // lock screen.
                locked -> {
                    keys.onRefresh = {}; keys.onBack = { false }; keys.onLock = {}
                    LockScreen(auth, s.user)
                }
                else -> {
                    // One shell model per signed-in user; its menu is refreshed when the user or version changes.
                    val shell = remember(s.user.id) { ShellModel(scope, container.client, auth, settings.lastMenu) }
                    LaunchedEffect(s.user.id, s.user.version) { shell.refresh(s.user) }
                    // Menu collapse is remembered across sessions, like column widths.
                    var menuCollapsed by remember { mutableStateOf(settings.menuCollapsed) }
                    // A fresh counter per user; refreshRegistered increments it so feature screens
                    // watching refreshTick can reload.
                    val ticks = remember(s.user.id) { MutableStateFlow(0) }
                    val active = remember { MutableStateFlow(true) }
                    val winFocused = LocalWindowInfo.current.isWindowFocused
                    // Mirrors window focus into a flow that feature screens receive as
                    // windowActive.
                    LaunchedEffect(winFocused) { active.value = winFocused }
                    // The remembered table prefs always read and save the latest settings.
                    val currentSettings by rememberUpdatedState(settings)
                    val saveSettings by rememberUpdatedState(onSettings)
                    // Created once, so the overrides read currentSettings and saveSettings to stay
                    // current; saveWidths replaces only that table's entry, e.g. saving "orders"
                    // keeps the widths of every other table.
                    val prefs = remember {
                        object : TablePrefs {
                            override fun widths(tableId: String): Map<String, Float> =
                                currentSettings.columnWidths[tableId].orEmpty()
                            override fun saveWidths(tableId: String, widths: Map<String, Float>) =
                                saveSettings(currentSettings.copy(columnWidths = currentSettings.columnWidths + (tableId to widths)))
                        }
                    }
                    // Rebuilt whenever the shell or auth state changes, so a refresh always uses
                    // the current user.
                    val refreshRegistered: () -> Unit = remember(shell, s) { { shell.refresh(s.user); ticks.value++ } }
                    // Recreated when the user value changes, such as a new version after a
                    // refresh.
                    val ctx = remember(s.user) {
                        FeatureContext(
                            container.client, s.user, container.appScope,
                            { auth.checked(it) },
                            refreshTick = ticks, windowActive = active,
                            prefs = prefs,
                            logger = { area, msg -> container.log.info(area, msg) },
                        )
                    }
                    // Key handlers for refresh, back and lock while the shell is shown.
                    keys.onRefresh = refreshRegistered
                    keys.onBack = remember(shell) { { shell.back() } }
                    keys.onLock = remember(auth) { { auth.lock("ctrl+L") } }
                    val onLockMenu = remember(auth) { { auth.lock("menu") } }
                    val onLogout: () -> Unit = remember(scope, auth) { { scope.launch { auth.logout() } } }
                    // Keyed on settings so the copy starts from the latest values; the local flag
                    // flips before it is saved, so the stored value is the new one.
                    val onToggleCollapse = remember(onSettings, settings) {
                        { menuCollapsed = !menuCollapsed; onSettings(settings.copy(menuCollapsed = menuCollapsed)) }
                    }
                    // Carries the current collapse flag so saving the last menu does not overwrite
                    // a collapse that the settings copy does not yet hold.
                    val onMenuSelect = remember(onSettings, settings) {
                        { key: String -> onSettings(settings.copy(lastMenu = key, menuCollapsed = menuCollapsed)) }
                    }
                    ShellScreen(shell, s.user, container.install, menuCollapsed,
                        actions = ShellActions(refreshRegistered, onLockMenu, onLogout, onToggleCollapse, onMenuSelect),
                        registry = container.features, ctx = ctx)
                }
            }
        }
    }
}
