/*
 * Checks the desktop program's models without a window. desktopProgram builds a DesktopContainer
 * and starts its auth; each test then drives models such as LoginModel, NewPasswordModel and
 * ShellModel through their *Now methods and reads their state. One StandIn server and one
 * coroutine scope serve each test and are closed after it, while every program gets its own
 * temporary folder. Direct edits of the server's accounts are always made under s.store's lock.
 */
package com.velnerio.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.text.input.TextFieldValue
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SignOutReason
import com.velnerio.core.server.TokenVault
import com.velnerio.core.server.model.User
import com.velnerio.core.server.platform.desktopServerApi
import com.velnerio.core.server.platform.desktopServerClient
import com.velnerio.desktop.auth.DesktopAuth
import com.velnerio.desktop.auth.LoginModel
import com.velnerio.desktop.auth.NewPasswordModel
import com.velnerio.desktop.imetest.Cell
import com.velnerio.desktop.imetest.TableKeyHandler
import com.velnerio.desktop.platform.DesktopLog
import com.velnerio.desktop.platform.DesktopPaths
import com.velnerio.desktop.platform.DesktopSettings
import com.velnerio.desktop.platform.InstallStore
import com.velnerio.desktop.shell.DesktopScreen
import com.velnerio.desktop.shell.IdleTracker
import com.velnerio.desktop.shell.ShellModel
import com.velnerio.testing.StandIn
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** One program as MainKt builds it, with [url] as its server and [sessionVault] as session.bin. */
fun desktopProgram(url: String, dir: File, scope: CoroutineScope, sessionVault: TokenVault = InMemoryTokenVault()): DesktopContainer =
    DesktopContainer(
        buildInfo = DesktopBuildInfo(url, "1.0.0"),
        paths = DesktopPaths(local = File(dir, "local"), roaming = File(dir, "roaming")),
        log = DesktopLog(null),
        api = desktopServerApi(url, clientHeader = StandIn.CLIENT_HEADER),
        sessionVault = sessionVault,
        installVault = InMemoryTokenVault(),
        clientFactory = { desktopServerClient(url, it, clientHeader = StandIn.CLIENT_HEADER) },
        appScope = scope,
    ).also { runBlocking { it.desktopAuth.start() } }

/** The desktop's jobs without a window: the models as DesktopContainer joins them, against the stand-in. */
class DesktopJobsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Shared by every model and program a test creates; SupervisorJob stops one failing child from
     * cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and accounts
     * added in one test never reach another.
     */
    private val s = StandIn()

    @After
    fun close() {
        // The scope goes first, so no model coroutine started by the test is still running when
        // the server is closed.
        scope.cancel()
        s.close()
    }

    /**
     * Each call takes a fresh temporary folder, so two programs never share files; passing the
     * same sessionVault lets a second program start from the first one's kept session.
     */
    private fun program(sessionVault: TokenVault = InMemoryTokenVault(), url: String = s.url) =
        desktopProgram(url, tmp.newFolder(), scope, sessionVault)

    /**
     * Signs in the way the form does and fails the test if the form shows an error or the auth
     * state is not SignedIn; keep is passed to the form's keep-signed-in choice, and the signed-in
     * user is returned.
     */
    private fun DesktopContainer.signIn(id: String = StandIn.ADMIN_ID, pw: String = StandIn.ADMIN_PASSWORD, keep: Boolean = false): User = runBlocking {
        val login = LoginModel(scope, desktopAuth)
        login.onLoginId(id)
        login.onPassword(pw)
        login.onKeepSignedIn(keep)
        login.submitNow()
        assertNull(login.state.value.error)
        assertIs<AuthState.SignedIn>(desktopAuth.state.value).user
    }

    /**
     * A plain staff account cannot sign in here without pc.use, so it is granted as a per-account
     * override.
     */
    private fun staffWithPc(id: String) = s.addAccount(id, "pass-word-1", listOf("staff")).also {
        synchronized(s.store) { it.permOverrides = mapOf("pc.use" to true) }
    }

    @Test
    fun signInChecksLocallyThenSignsInWithThisPc(): Unit = runBlocking {
        val c = program()
        val login = LoginModel(scope, c.desktopAuth)
        // The first sign-in form of a new program asks for a PC name.
        assertTrue(login.state.value.askPcName)
        login.submitNow()
        assertEquals("아이디를 넣어 주세요.", login.state.value.error)
        // The id is cleaned as it is typed: " ad min\t" becomes "admin", so spaces and tabs are
        // dropped inside it too, not only at the ends.
        login.onLoginId(" ad min\t")
        assertEquals("admin", login.state.value.loginId)
        login.submitNow()
        assertEquals("비밀번호를 넣어 주세요.", login.state.value.error)
        login.onPassword("wrong-pass-1")
        login.submitNow()
        // A wrong password comes back as the mismatch message, the password field is cleared and
        // the auth stays SignedOut.
        assertEquals("아이디나 비밀번호가 맞지 않아요.", login.state.value.error)
        assertEquals("", login.state.value.password)
        assertIs<AuthState.SignedOut>(c.desktopAuth.state.value)

        login.onPassword(StandIn.ADMIN_PASSWORD)
        login.onPcName("카운터 PC")
        login.onKeepSignedIn(true)
        // A successful sign-in applies the PC name to the install store and marks the vault to
        // remember the session.
        login.submitNow()
        assertEquals("admin", assertIs<AuthState.SignedIn>(c.desktopAuth.state.value).user.loginId)
        assertEquals("카운터 PC", c.install.pcName)
        assertTrue(c.vault.remember)
        // My Info lists this PC under its name.
        val shell = ShellModel(scope, c.client, c.desktopAuth, null)
        shell.loadDevicesNow()
        assertEquals(listOf("카운터 PC"), shell.devices.value.devices?.map { it.name })
    }

    @Test
    fun pcNotAllowedIsShownAtSignInAndEndsARunningSession(): Unit = runBlocking {
        s.addAccount("staff0", "pass-word-1", listOf("staff"))
        val c = program()
        val login = LoginModel(scope, c.desktopAuth)
        login.onLoginId("staff0")
        login.onPassword("pass-word-1")
        login.submitNow()
        // Without pc.use the refusal comes at sign-in, before any session exists.
        assertEquals("PC 프로그램을 쓸 권한이 없어요. 관리자에게 말해 주세요.", login.state.value.error)

        // pc.use taken away while signed in: the next call ends the session with a notice.
        val staff = staffWithPc("staff1")
        val user = c.signIn("staff1", "pass-word-1")
        synchronized(s.store) { staff.permOverrides = emptyMap() }
        // The refresh meets the missing permission and ends the session with reason ENDED and the
        // PC-not-allowed notice.
        ShellModel(scope, c.client, c.desktopAuth, null).refreshNow(user)
        assertEquals(AuthState.SignedOut(SignOutReason.ENDED), c.desktopAuth.state.value)
        assertEquals(DesktopAuth.PC_NOT_ALLOWED_MESSAGE, c.desktopAuth.notice.value)
    }

    @Test
    fun forcedNewPasswordFollowsTheLocalRulesThenLeavesTheScreen(): Unit = runBlocking {
        val a = staffWithPc("newbie")
        synchronized(s.store) { a.mustChangePassword = true }
        val c = program()
        assertTrue(c.signIn("newbie", "pass-word-1").mustChangePassword)
        val model = NewPasswordModel(scope, c.desktopAuth)
        // A password was typed in this run, so the form does not ask for the current one.
        assertFalse(model.state.value.askCurrent)
        // Each row breaks one local rule in turn: fewer than 8 characters, letters with no digit,
        // then a confirmation that differs.
        for ((pw, confirm, problem) in listOf(
            Triple("abc123", "abc123", "새 비밀번호는 8자 이상으로 만들어 주세요."),
            Triple("abcdefgh", "abcdefgh", "새 비밀번호에 영문과 숫자를 함께 넣어 주세요."),
            Triple("new-pass-2", "new-pass-3", "새 비밀번호가 서로 달라요. 한 번 더 똑같이 넣어 주세요."),
        )) {
            model.onNew(pw)
            model.onConfirm(confirm)
            model.submitNow()
            assertEquals(problem, model.state.value.error)
        }
        // new-pass-2 is still in the new-password field from the last row, so only the
        // confirmation changes.
        model.onConfirm("new-pass-2")
        model.submitNow()
        assertNull(model.state.value.error)
        assertFalse(assertIs<AuthState.SignedIn>(c.desktopAuth.state.value).user.mustChangePassword)
        // The flag is cleared on the server's account as well as in the local user.
        assertFalse(synchronized(s.store) { a.mustChangePassword })

        // A kept session (no password typed in this run) asks for the current one.
        synchronized(s.store) { a.mustChangePassword = true }
        val vault = InMemoryTokenVault()
        // A session kept in the shared vault lets the second program start signed in, with no
        // password typed in its run.
        program(vault).signIn("newbie", "new-pass-2", keep = true)
        val again = program(vault)
        val kept = NewPasswordModel(scope, again.desktopAuth)
        assertTrue(kept.state.value.askCurrent)
        kept.onNew("new-pass-4")
        kept.onConfirm("new-pass-4")
        kept.submitNow()
        // The current password is now new-pass-2, set earlier in this test.
        assertEquals("지금 비밀번호(임시 비밀번호)를 넣어 주세요.", kept.state.value.error)
        kept.onCurrent("new-pass-2")
        kept.submitNow()
        assertNull(kept.state.value.error)
        assertFalse(assertIs<AuthState.SignedIn>(again.desktopAuth.state.value).user.mustChangePassword)
    }

    @Test
    fun lockAndUnlockWithTheSameAccount(): Unit = runBlocking {
        val c = program()
        val auth = c.desktopAuth
        // Locking while signed out leaves the program unlocked.
        auth.lock("signed out")
        assertFalse(auth.locked.value)
        val user = c.signIn()
        auth.lock("ctrl+L")
        assertTrue(auth.locked.value)

        // fixedLoginId turns the form into an unlock form for this account, which never asks for a
        // PC name.
        val unlock = LoginModel(scope, auth, fixedLoginId = user.loginId)
        assertFalse(unlock.state.value.askPcName)
        unlock.onPassword("wrong-pass-1")
        unlock.submitNow()
        assertEquals("아이디나 비밀번호가 맞지 않아요.", unlock.state.value.error)
        // A wrong password keeps the PC locked.
        assertTrue(auth.locked.value)
        unlock.onPassword(StandIn.ADMIN_PASSWORD)
        unlock.submitNow()
        assertFalse(auth.locked.value)
        // Unlocking keeps the same user's session.
        assertEquals(user.id, assertIs<AuthState.SignedIn>(auth.state.value).user.id)

        // "다른 사람으로 로그인" from the lock screen signs out.
        auth.lock("menu")
        // logout clears the lock as well as signing out.
        auth.logout()
        assertFalse(auth.locked.value)
        assertEquals(AuthState.SignedOut(SignOutReason.LOGGED_OUT), auth.state.value)
    }

    @Test
    fun menusComeFromMeConfigOrFromPermissions(): Unit = runBlocking {
        val c = program()
        val admin = c.signIn()
        // A last menu that doesn't exist falls back to dashboard as the top screen.
        val shell = ShellModel(scope, c.client, c.desktopAuth, "no-such-menu")
        shell.refreshNow(admin)
        assertTrue(shell.state.value.fromServer)
        assertEquals(11, shell.state.value.menus.size)
        assertEquals(DesktopScreen.Menu("dashboard"), shell.stack.top)

        staffWithPc("staff2")
        val sp = program()
        val staff = sp.signIn("staff2", "pass-word-1")
        val staffShell = ShellModel(scope, sp.client, sp.desktopAuth, null)
        staffShell.refreshNow(staff)
        // A staff account with pc.use gets exactly these four menus, in this order.
        assertEquals(listOf("dashboard", "inventory", "contracts", "members"), staffShell.state.value.menus.map { it.key })

        // No server: the menus come from the user's permissions, flagged as such.
        val away = program(url = "http://127.0.0.1:1")
        // This shell uses the unreachable client but c's auth, so the session ended below is c's.
        val offline = ShellModel(scope, away.client, c.desktopAuth, null)
        offline.refreshNow(admin)
        assertFalse(offline.state.value.fromServer)
        assertTrue(offline.state.value.serverUnreachable)
        // The list built from the admin's permissions has the same 11 menus as the server's.
        assertEquals(11, offline.state.value.menus.size)
        // ...and without pc.use in them the session ends.
        offline.refreshNow(admin.copy(permissions = admin.permissions - "pc.use"))
        assertEquals(DesktopAuth.PC_NOT_ALLOWED_MESSAGE, c.desktopAuth.notice.value)
        assertIs<AuthState.SignedOut>(c.desktopAuth.state.value)
    }

    @Test
    fun myInfoLogsOutAnotherDevice(): Unit = runBlocking {
        val here = program()
        here.signIn()
        val there = program()
        // The same account signed in from a second program is a second device.
        there.signIn()
        val shell = ShellModel(scope, here.client, here.desktopAuth, null)
        shell.openMyInfo()
        shell.loadDevicesNow()
        assertEquals(2, shell.devices.value.devices?.size)
        // This program's device is found in the server's store by install id, and the other one is
        // whatever remains.
        val other = shell.devices.value.devices!!.first { it.id != myDeviceId(here) }
        shell.forgetDeviceNow(other.id)
        assertEquals(1, shell.devices.value.devices?.size)
        // My Info was opened above, so back() has a screen to leave and returns true.
        assertTrue(shell.back())
        // The other PC's next call finds its session gone.
        assertIs<ServerResult.Err>(there.client.request("GET", "/me") { it })
        assertEquals(AuthState.SignedOut(SignOutReason.EXPIRED), there.desktopAuth.state.value)
    }

    private fun myDeviceId(c: DesktopContainer): String = synchronized(s.store) {
        // Matches on the install id this program sends in its device info.
        s.store.devices.values.first { it.installId == c.install.deviceInfo().clientInstallId }.id
    }

    @Test
    fun settingsAreSavedAndReadBack() {
        val store = program().settings
        // A program with no settings file loads the defaults.
        assertEquals(DesktopSettings(), store.load())
        val saved = DesktopSettings(
            window = DesktopSettings.WindowPlacement(width = 1500, height = 950, x = 10, y = 20, maximized = true),
            lastMenu = "members",
            lockMinutes = 30,
            menuCollapsed = true,
            columnWidths = mapOf("members" to mapOf("name" to 180f)),
        )
        store.save(saved)
        assertEquals(saved, store.load())
        // A hand-edited file is clamped; a broken one gives the defaults.
        store.save(saved.copy(lockMinutes = 99, window = saved.window.copy(width = 800, height = 600)))
        val clamped = store.load()
        assertEquals(60, clamped.lockMinutes)
        assertEquals(1280 to 720, clamped.window.width to clamped.window.height)
        // The settings file of a fresh program is overwritten with broken JSON; a store reading it
        // returns the defaults instead of throwing.
        val file = program().paths.settingsFile.apply { parentFile.mkdirs(); writeText("{not json") }
        assertEquals(DesktopSettings(), com.velnerio.desktop.platform.DesktopSettingsStore(file).load())
    }

    @Test
    fun idleIsTheTimeSinceTheLastInput() {
        var now = 0L
        // The tracker reads time from this lambda, so the test moves the clock by changing now.
        val idle = IdleTracker { now }
        now += 14 * 60_000L
        // 14 minutes is not idle for a 15-minute limit; one more minute reaches exactly 15, which
        // counts as idle.
        assertFalse(idle.isIdle(15))
        now += 60_000L
        assertTrue(idle.isIdle(15))
        // touch() records input now, so idle time starts again from zero.
        idle.touch()
        assertFalse(idle.isIdle(5))
    }

    @Test
    fun renamingThePcBeforeTheFirstLoadKeepsTheInstallId(): Unit = runBlocking {
        // The vault holds an install id but no PC name yet.
        val vault = InMemoryTokenVault().apply { write("""{"installId":"pc-1"}""") }
        // This store renames without calling load() first; the install id already in the vault
        // must survive the write.
        InstallStore(vault).setPcName("계산대")
        val info = InstallStore(vault).apply { load() }.deviceInfo()
        assertEquals("pc-1" to "계산대", info.clientInstallId to info.name)
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun typeToEditStartsOnlyOnACharacter() {
        val editing = mutableStateOf<Cell?>(null)
        val draft = mutableStateOf(TextFieldValue())
        // A one-row, one-column table holding "old", with the cursor on cell (0,0) and nothing
        // being edited yet.
        val keys = TableKeyHandler(mutableStateListOf(mutableStateListOf("old")), listOf("이름"), editing, mutableStateOf(Cell(0, 0)), draft, mutableStateOf(true))
        // AWT reports CHAR_UNDEFINED (0xFFFF) for keys with no character and DEL for Delete.
        fun press(key: Key, char: Int) = keys(KeyEvent(key, KeyEventType.KeyDown, codePoint = char))
        // Shift, Home and Delete carry no typed character, so each returns false and none starts
        // editing.
        assertFalse(press(Key.ShiftLeft, 0xFFFF) || press(Key.MoveHome, 0xFFFF) || press(Key.Delete, 0x7F))
        assertNull(editing.value)
        // A Hangul character starts editing the cursor's cell, and the draft holds only that
        // character in place of "old".
        assertTrue(press(Key.A, '가'.code))
        assertEquals(Cell(0, 0) to "가", editing.value to draft.value.text)
    }
}
