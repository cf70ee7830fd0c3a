package com.velnerio.desktop.shell

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult.Err
import com.velnerio.core.server.ServerResult.Ok
import com.velnerio.core.server.model.User
import com.velnerio.desktop.auth.DesktopAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The PC shell's state: menu access, the menu stack, and My Info's device list.
 * It fetches `GET /me/config` through the shared client and folds it into the shown
 * menus ([decideMenus]).
 */
class ShellModel(
    private val scope: CoroutineScope,
    private val client: ServerClient,
    private val desktop: DesktopAuth,
    /** The menu key to start on, or null for the dashboard. */
    lastMenu: String?,
) {
    private val _state = MutableStateFlow(ShellState())
    val state: StateFlow<ShellState> = _state.asStateFlow()

    /** The content stack: a menu page or the My Info page. */
    val stack = ScreenStack<DesktopScreen>(DesktopScreen.Menu(lastMenu ?: DesktopMenus.DASHBOARD.key))

    private val _devices = MutableStateFlow(DevicesState())
    val devices: StateFlow<DevicesState> = _devices.asStateFlow()

    /** Loads the config and updates the shown menus. */
    fun refresh(user: User) {
        scope.launch { refreshNow(user) }
    }

    suspend fun refreshNow(user: User) {
        // Keeps the current menus while loading; the full state is replaced once the decision is
        // made.
        _state.update { it.copy(loading = true) }
        val result = desktop.checked(client.request("GET", "/me/config") { it })
        // A PC-access refusal returns here before the menus are decided, so the state stays
        // loading and the session is left to the ending path.
        if (result is Err && result.error.reason == "pc_not_allowed") return
        if (result is Err && result.error.endsSession) return

        val decision = decideMenus(
            configBody = (result as? Ok)?.value,
            user = user,
        )
        // The decision can deny PC use even when the config request failed, since it also reads
        // the user's permissions.
        if (!decision.pcAllowed) {
            desktop.endWith("PC 프로그램을 쓸 권한이 없어요. 관리자에게 말씀해 주세요.", "no pc.use in permissions")
            return
        }
        // A failed load that does not end the session still falls back to permission-based menus,
        // flagged as server unreachable.
        if (result is Err) desktop.log.warn("shell", "config not loaded: ${result.error.code}")

        desktop.log.info("shell", "menus ${decision.menus.joinToString(",") { it.key }} (${if (decision.fromServer) "server" else "permissions"})")
        _state.value = ShellState(
            loading = false,
            menus = decision.menus,
            fromServer = decision.fromServer,
            serverUnreachable = result is Err,
        )
        // Never leave the user on a page their menus no longer include.
        val top = stack.top
        // Only menu pages are checked; My Info stays open. If the new menus are empty the stack is
        // left as it is.
        if (top is DesktopScreen.Menu && decision.menus.none { it.key == top.key }) {
            decision.menus.firstOrNull()?.let { stack.reset(DesktopScreen.Menu(it.key)) }
        }
    }

    /** Clears the stack and opens [menu] (the sidebar's main pages). */
    fun open(menu: DesktopMenu) {
        stack.reset(DesktopScreen.Menu(menu.key))
    }

    /** Opens My Info and reloads the device list. */
    fun openMyInfo() {
        stack.push(DesktopScreen.MyInfo)
        scope.launch { loadDevicesNow() }
    }

    suspend fun loadDevicesNow() {
        // The old device list is kept while reloading, so the page can show it until the result
        // arrives.
        _devices.update { it.copy(loading = true, error = null) }
        when (val result = desktop.checked(desktop.auth.myDevices())) {
            is Ok -> _devices.value = DevicesState(devices = result.value)
            is Err -> _devices.update { it.copy(loading = false, error = result.error.message) }
        }
    }

    /** Remotely logs out one of the account's devices, then reflects it locally. */
    fun forgetDevice(id: String) {
        scope.launch { forgetDeviceNow(id) }
    }

    suspend fun forgetDeviceNow(id: String) {
        // Only one device logout runs at a time; a second call while one is pending is dropped,
        // not queued.
        if (_devices.value.busyId != null) return
        _devices.update { it.copy(busyId = id, error = null) }
        when (val result = desktop.checked(desktop.auth.forgetMyDevice(id))) {
            is Ok -> {
                desktop.log.info("shell", "device logged out")
                // The list is trimmed locally instead of reloaded; a null list stays null.
                _devices.update { s -> s.copy(busyId = null, devices = s.devices?.filterNot { it.id == id }) }
            }
            is Err -> _devices.update { it.copy(busyId = null, error = result.error.message) }
        }
    }

    /** Pops the content stack; false when already at a root page. */
    fun back(): Boolean = stack.pop()
}
