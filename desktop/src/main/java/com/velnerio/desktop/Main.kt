/*
 * Starts the desktop client. Two flags branch off first: `--ime-test` runs only the input-method
 * test window, and `--update-selftest` runs the update self-test without building the container.
 * Otherwise the container is built, logging and handlers are set up, an optional updater is
 * started, and one Compose window opens with its placement restored from saved settings. The
 * shared `settings` state and the `quitForUpdate` reference both lead to `closeWindow`. That
 * function saves the placement, may log out, and then exits.
 */
@file:JvmName("MainKt")

package com.velnerio.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.velnerio.core.server.AuthState
import com.velnerio.desktop.imetest.ImeTestWindow
import com.velnerio.desktop.platform.DesktopLog
import com.velnerio.desktop.platform.DesktopPaths
import com.velnerio.desktop.platform.DesktopSettings
import com.velnerio.desktop.ui.FlexDesktopTheme
import com.velnerio.desktop.update.UpdateBlocker
import com.velnerio.desktop.update.UpdateSelfTest
import com.velnerio.desktop.update.UpdateSetup
import com.velnerio.desktop.update.UpdateStrip
import com.velnerio.desktop.update.blocksWindow

import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.util.concurrent.atomic.AtomicReference

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import org.jetbrains.skia.Image

/** Flex Helper 桌面客户端（Compose Desktop）入口。 */
fun main(args: Array<String>) {
    // `--ime-test`：只开输入法测试窗口，完全跳过主客户端初始化。
    if ("--ime-test" in args) {
        application { ImeTestWindow(onClose = ::exitApplication) }
        return
    }
    // Build info is loaded before the self-test check because both the self-test and the normal
    // start-up need it.
    val buildInfo = DesktopBuildInfo.load()
    if ("--update-selftest" in args) {
        val paths = DesktopPaths()
        // The self-test builds its own paths and a log in `paths.logDir`, then returns without
        // creating the container.
        UpdateSelfTest.run(args, buildInfo, paths, DesktopLog(paths.logDir))
        return
    }
    val container = DesktopContainer.create(buildInfo)
    val log = container.log
    log.prune()
    // Pruning runs before the first entry is written. The log records only whether the server is
    // local or remote, not its URL.
    log.info("app", "start version=${buildInfo.version} server=${if (DesktopContainer.isLocalServer(buildInfo.serverUrl)) "local" else "remote"}")
    // Any uncaught exception, on any thread, is logged under the "app" tag instead of being left
    // unrecorded.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> log.error("app", "uncaught", e) }
    container.idle.install()

    // 更新后退出的动作：起初直接结束进程，窗口建立后换成先保存窗口状态再退出的关窗流程。
    val quitForUpdate = AtomicReference<() -> Unit>({ exitProcess(0) })
    // The lambda reads `quitForUpdate` each time it is invoked, so it picks up the window-closing
    // flow installed later. `update` may be null, and then no strip or blocker is shown.
    val update = UpdateSetup.create(buildInfo, container.paths, log, container.appScope, { quitForUpdate.get().invoke() })
    update?.start()
    application {
        // Settings are loaded once, and this state becomes the single in-memory copy. Both the
        // content area and `closeWindow` write to it.
        val settings = remember { mutableStateOf(container.settings.load()) }
        val wp = settings.value.window
        // If either saved coordinate is null, for example `x = 100, y = null`, the platform
        // default position is used.
        val windowState = rememberWindowState(
            placement = if (wp.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = if (wp.x != null && wp.y != null) WindowPosition(wp.x.dp, wp.y.dp) else WindowPosition.PlatformDefault,
            size = DpSize(wp.width.dp, wp.height.dp),
        )
        // While a required update covers the window, the shortcuts don't reach the screen under it.
        val blocked = { update != null && blocksWindow(update.state.value) }
        // The AWT dispatcher is registered once, because `remember` runs this block only on first
        // composition. Returning false while blocked lets AWT deliver the key normally.
        val keys = remember {
            val handler = AppKeys()
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e -> !blocked() && handler.handleAwt(e) }
            handler
        }
        // 让 quitForUpdate 始终指向用最新 windowState/placement 关窗的流程。
        SideEffect { quitForUpdate.set { closeWindow(windowState, placement = wp, container, log, this@application, settings) } }
        // Closing copies the current `settings` state and takes size from `windowState`. `wp` is
        // only the fallback for values a non-floating window cannot supply.
        val onClose = remember(windowState, wp, container, log, this@application) { { closeWindow(windowState, placement = wp, container, log, this@application, settings) } }
        val icon = remember { appIcon() }
        // `blocked()` is evaluated on every key event, so a blocker that appears later takes
        // effect without rebuilding this lambda.
        val onPreviewKeyEvent = remember(keys) { { e: KeyEvent -> !blocked() && keys.handle(e) } }
        Window(
            onCloseRequest = onClose,
            state = windowState,
            title = "FLEX HELPER",
            icon = icon,
            onPreviewKeyEvent = onPreviewKeyEvent,
        ) {
            // 窗口最小 1280x720。
            remember { this@Window.window.minimumSize = Dimension(DesktopSettings.MIN_WIDTH, DesktopSettings.MIN_HEIGHT) }
            FlexDesktopTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        if (update != null) UpdateStrip(update)
                        Box(modifier = Modifier.weight(1f)) {
                            // onSettingsChange：内容区改动设置时同步外层 state 并落盘。
                            FlexDesktopApp(
                                container = container,
                                keys = keys,
                                settings = settings.value,
                                onSettings = remember(container) {
                                    { updated ->
                                        settings.value = updated
                                        // Every change from the content area is written to disk
                                        // right away, not only on close.
                                        container.settings.save(updated)
                                    }
                                },
                            )
                        }
                    }
                    // The blocker's exit action uses the same close path, so the placement is
                    // saved there too.
                    if (update != null) UpdateBlocker(update) { closeWindow(windowState, placement = wp, container, log, this@application, settings) }
                }
            }
        }
    }
}

/**
 * A missing resource yields null through `?.`, and a decode failure is caught and also gives null.
 * The window then opens without a custom icon.
 */
private fun appIcon(): Painter? = try {
    DesktopBuildInfo::class.java.getResourceAsStream("/velnerio-icon.png")?.use { BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) }
} catch (_: Exception) { null }

/** 关窗：floating 时记下位置/尺寸，连同最大化状态写进 settings.window；未勾选"记住
 *  账号"且已登录时先登出（最多等 3 秒）再退出。 */
private fun closeWindow(
    windowState: WindowState,
    placement: DesktopSettings.WindowPlacement,
    container: DesktopContainer,
    log: DesktopLog,
    applicationScope: ApplicationScope,
    settings: MutableState<DesktopSettings>,
) {
    // Only an absolute position can be stored, so a platform-default position keeps the previously
    // saved x and y.
    val pos = windowState.position
    // Example: when a window is maximized, `floating` is false. The old floating 1280x720 size
    // from `placement` is kept and `maximized = true` is stored, so the next launch can restore
    // that size.
    val floating = windowState.placement == WindowPlacement.Floating
    val updated = settings.value.copy(
        window = DesktopSettings.WindowPlacement(
            width = if (floating) windowState.size.width.value.toInt() else placement.width,
            height = if (floating) windowState.size.height.value.toInt() else placement.height,
            x = if (floating && pos is WindowPosition.Absolute) pos.x.value.toInt() else placement.x,
            y = if (floating && pos is WindowPosition.Absolute) pos.y.value.toInt() else placement.y,
            maximized = windowState.placement == WindowPlacement.Maximized,
        ),
    )
    // Settings are saved before the logout attempt, so a slow or failing logout cannot lose them.
    container.settings.save(updated)
    // `runBlocking` holds the calling thread for up to 3000 ms. If the logout times out, the null
    // result is ignored and the exit goes ahead.
    if (!container.vault.remember && container.session.state.value is AuthState.SignedIn) runBlocking { withTimeoutOrNull(3000) { container.desktopAuth.logout() } }
    log.info("app", "exit")
    applicationScope.exitApplication()
}
