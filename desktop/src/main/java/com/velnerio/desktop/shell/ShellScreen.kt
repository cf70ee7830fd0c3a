/*
 * Draws the signed-in program: a collapsible menu on the left, a header row, and in the middle the
 * screen at the top of the model's stack. The shell reads two flows, model.state (menus, loading,
 * serverUnreachable) and model.stack.screens. The last screen in the stack decides what is shown
 * and which menu is highlighted. A menu click first opens the menu in the model and then reports
 * its key to the actions. A menu's page is drawn from the registry only once the menu appears in
 * state.menus. The my-info screen lists this account's devices from model.devices and lets the
 * user sign out any device that is still logged in.
 */
package com.velnerio.desktop.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.User
import com.velnerio.desktop.admin.timeText
import com.velnerio.desktop.platform.InstallStore
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.DesktopFeature
import com.velnerio.desktop.ui.feature.FeatureContext
import kotlinx.coroutines.launch

/** 셸: 왼쪽 메뉴(업무/관리, 접을 수 있음), 위쪽 머리줄, 가운데 스택 맨 위 화면. */
@Composable
internal fun ShellScreen(
    model: ShellModel,
    user: User,
    install: InstallStore,
    menuCollapsed: Boolean,
    actions: ShellActions,
    registry: Map<String, DesktopFeature>,
    ctx: FeatureContext,
) {
    val state by model.state.collectAsState()
    // The screen stack is never empty here, because last() throws when a list has no elements.
    val screens by model.stack.screens.collectAsState()
    val top = screens.last()
    Row(Modifier.fillMaxSize().background(FlexColors.Grey100)) {
        // A menu is highlighted only when the top screen is a menu. On the my-info screen nothing
        // is selected.
        Sidebar(state.menus, (top as? DesktopScreen.Menu)?.key, menuCollapsed, actions.onToggleMenu) { menu ->
            model.open(menu)
            // The model switches screens first, and only then are the actions told which key was
            // opened.
            actions.onMenuOpened(menu.key)
        }
        // With weight 1f, this column takes all the width the sidebar leaves.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // An unknown menu key gives an empty title rather than failing.
            val title = when (top) {
                is DesktopScreen.Menu -> DesktopMenus.byKey(top.key)?.title.orEmpty()
                DesktopScreen.MyInfo -> "내 정보"
            }
            // The back button appears only when the stack holds more than one screen.
            Header(title, user, state.loading, canGoBack = screens.size > 1, actions, onBack = { model.back() }, onMyInfo = model::openMyInfo)
            // The warning shows while the server can't be reached, and the menus still come from
            // state.menus.
            if (state.serverUnreachable) {
                Banner("서버에 닿지 않아 내 권한으로 메뉴를 보여 주고 있어요.", Tone.Warning, Modifier.padding(horizontal = 24.dp))
            }
            Box(Modifier.weight(1f).fillMaxWidth().padding(24.dp)) {
                when (top) {
                    is DesktopScreen.Menu -> key(top.key) {
                        val feature = registry[top.key]
                        // The checks run in this order: is the menu allowed, does a registered
                        // feature exist, and otherwise show the menu's title and summary as text.
                        when {
                            // The page waits for the menu decision, so a page the user may no longer
                            // open is never loaded.
                            state.menus.none { it.key == top.key } ->
                                if (state.loading) Spinner() else Note("볼 수 있는 메뉴가 없어요. 권한은 관리자에게 말씀해 주세요.")
                            // Every feature gets the same shared context.
                            feature != null -> feature.Content(ctx)
                            else -> DesktopMenus.byKey(top.key)?.let { Note("${it.title}: ${it.summary}") }
                        }
                    }
                    DesktopScreen.MyInfo -> MyInfo(model, user, install)
                }
            }
        }
    }
}

/**
 * The sidebar is 80 dp wide when collapsed and 200 dp when open, and it scrolls when there are
 * more menus than fit.
 */
@Composable
private fun Sidebar(menus: List<DesktopMenu>, selected: String?, collapsed: Boolean, onToggle: () -> Unit, onOpen: (DesktopMenu) -> Unit) {
    Column(
        Modifier.width(if (collapsed) 80.dp else 200.dp).fillMaxHeight().background(FlexColors.White)
            .verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
    ) {
        // The toggle item is always drawn muted and never marked as selected.
        SideItem(if (collapsed) "»" else "« 메뉴 접기", selected = false, muted = true, onClick = onToggle)
        Spacer(Modifier.height(8.dp))
        // Menus of one group stand next to each other in DesktopMenus.all, so grouping keeps the order.
        menus.groupBy { it.group }.forEach { (group, items) ->
            Text(
                group.title,
                color = FlexColors.Grey500,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = if (collapsed) 12.dp else 20.dp, top = 12.dp, bottom = 4.dp),
            )
            // When collapsed, each item shows the first two characters of its title. A title of
            // four characters shows two, and a one-character title shows whole.
            items.forEach { menu ->
                SideItem(if (collapsed) menu.title.take(2) else menu.title, selected = menu.key == selected) { onOpen(menu) }
            }
        }
    }
}

/**
 * The outer 8 dp padding comes before the background and the click area, so the highlight and the
 * touch target are inset from the sidebar's edges. Text is kept to one line and cut off at the
 * edge.
 */
@Composable
private fun SideItem(text: String, selected: Boolean, muted: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        color = when {
            // A selected item takes the blue colour even if it is also muted.
            selected -> FlexColors.Blue600
            muted -> FlexColors.Grey500
            else -> FlexColors.Grey800
        },
        style = MaterialTheme.typography.bodyLarge,
        maxLines = 1,
        overflow = TextOverflow.Clip,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
            .background(if (selected) FlexColors.Blue50 else FlexColors.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

@Composable
private fun Header(
    title: String,
    user: User,
    loading: Boolean,
    canGoBack: Boolean,
    actions: ShellActions,
    onBack: () -> Unit,
    onMyInfo: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (canGoBack) LinkButton("← 뒤로 (Esc)", onBack)
        Text(title, color = FlexColors.Grey900, style = MaterialTheme.typography.titleLarge)
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = FlexColors.Blue500, strokeWidth = 2.dp)
        // The weighted spacer pushes the name link and the three buttons to the right end of the
        // row.
        Spacer(Modifier.weight(1f))
        LinkButton("${user.name}님 · 내 정보", onMyInfo)
        SecondaryButton(text = "새로 고침 (F5)", onClick = actions.onRefresh)
        SecondaryButton(text = "잠그기 (Ctrl+L)", onClick = actions.onLock)
        SecondaryButton(text = "로그아웃", onClick = actions.onLogout)
    }
}

/**
 * The reload runs in a scope tied to this composable, so a load still running is cancelled when
 * the user leaves the my-info screen.
 */
@Composable
private fun MyInfo(model: ShellModel, user: User, install: InstallStore) {
    val devices by model.devices.collectAsState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        FlexCard(Modifier.fillMaxWidth()) {
            Text("${user.name}님", color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text("아이디: ${user.loginId.orEmpty()}", color = FlexColors.Grey700, style = MaterialTheme.typography.bodyMedium)
            Text("이 PC 이름: ${install.pcName ?: InstallStore.DEFAULT_PC_NAME}", color = FlexColors.Grey700, style = MaterialTheme.typography.bodyMedium)
        }
        FlexCard(Modifier.fillMaxWidth()) {
            Text("로그인한 기기", color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // When loading failed, the error is shown together with a link that starts a new load.
            devices.error?.let {
                Banner(it, Tone.Error)
                Spacer(Modifier.height(8.dp))
                LinkButton("다시 불러오기", { scope.launch { model.loadDevicesNow() } })
            }
            val list = devices.devices
            // A null list draws a spinner only while loading, and otherwise draws nothing. While
            // any device is busy (busyId is not null), every logout button is disabled, so only
            // one sign-out runs at a time.
            when {
                list == null -> if (devices.loading) Spinner()
                list.isEmpty() -> Note("로그인한 기기가 없어요.")
                else -> list.forEach { DeviceRow(it, enabled = devices.busyId == null) { model.forgetDevice(it.id) } }
            }
        }
    }
}

/**
 * The second line is built from its parts. A desktop device that is logged out and has no
 * last-used time reads "PC · 로그아웃됨".
 */
@Composable
private fun DeviceRow(device: LoginDevice, enabled: Boolean, onLogout: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(device.name, color = FlexColors.Grey900, style = MaterialTheme.typography.bodyLarge)
            Text(
                buildString {
                    append(if (device.isDesktop) "PC" else "휴대폰")
                    device.lastUsedAt?.let { append(" · 마지막 사용 ").append(timeText(it)) }
                    if (!device.loggedIn) append(" · 로그아웃됨")
                },
                color = FlexColors.Grey500,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Only devices that are still logged in get a logout button.
        if (device.loggedIn) SecondaryButton(text = "로그아웃", enabled = enabled, onClick = onLogout)
    }
}

@Composable
private fun Spinner() {
    // The spinner fills whatever space it is given and sits centred in it.
    Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = FlexColors.Blue500) }
}

@Composable
private fun Note(text: String) {
    Text(text, color = FlexColors.Grey600, style = MaterialTheme.typography.bodyLarge)
}
