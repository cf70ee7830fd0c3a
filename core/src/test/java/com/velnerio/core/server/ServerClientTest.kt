/*
 * Runs the desktop client stack end to end. Most tests use StandIn's server on a loopback port and
 * go through SessionManager, AuthRepository and the session-aware client, as the program does. Two
 * tests use a bare HttpServer or ServerSocket to check how a 409 answer and a dropped connection
 * become ServerErrors. The tests cover sign-in, refused logins, unlocking, restoring a session
 * from a vault, token renewal, ending a session, forced password changes and a photo upload read
 * back by download.
 */
package com.velnerio.core.server

import com.sun.net.httpserver.HttpServer
import com.velnerio.core.server.model.MeDesktopConfig
import com.velnerio.core.server.platform.DpapiTokenVault
import com.velnerio.core.server.platform.FileMediaClient
import com.velnerio.core.server.platform.desktopServerApi
import com.velnerio.core.server.platform.desktopServerClient
import com.velnerio.testing.StandIn
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ServerClientTest {

    @Test
    fun signInGivesTheUserAndASignedClient(): Unit = StandIn().use { s ->
        val a = s.signIn()
        assertEquals("admin", a.user.loginId)
        assertEquals(AuthState.SignedIn(a.user), a.session.state.value)
        // The decoder is the identity function, so the result holds the raw /me/config body, and
        // menusOf picks its menus list from that.
        val config = runBlocking { a.client.request("GET", "/me/config") { it } }
        assertTrue("people" in MeDesktopConfig.menusOf(assertIs<ServerResult.Ok<String>>(config).value).orEmpty())
    }

    /**
     * A wrong password must come back as UNAUTHORIZED with the server's own message unchanged, and
     * the session must stay signed out with no reason attached.
     */
    @Test
    fun wrongPasswordIsRefusedWithTheServerMessage(): Unit = StandIn().use { s ->
        val (session, auth, _) = s.program()
        // load runs first, as at program start, so the state comes from the empty vault before
        // login is tried.
        runBlocking { session.load() }
        val error = assertIs<ServerResult.Err>(runBlocking { auth.login("admin", "wrong-pass-1") }).error
        assertEquals(ServerErrorCode.UNAUTHORIZED, error.code)
        assertEquals("아이디나 비밀번호가 맞지 않아요.", error.message)
        assertEquals(AuthState.SignedOut(null), session.state.value)
    }

    /**
     * An account with only the staff role is refused at sign-in. The reason and the 403 status
     * come from the answer via errorOf.
     */
    @Test
    fun desktopWithoutPcUseIsRefused(): Unit = StandIn().use { s ->
        s.addAccount("staff1", "pass-word-1", listOf("staff"))
        val (_, auth, _) = s.program()
        val error = assertIs<ServerResult.Err>(runBlocking { auth.login("staff1", "pass-word-1") }).error
        assertEquals("pc_not_allowed", error.reason)
        assertEquals(403, error.httpStatus)
    }

    /**
     * With unlocking = true, another account's correct password is refused and the current session
     * stays as it was. The signed-in account's own password is accepted.
     */
    @Test
    fun unlockingTakesOnlyThePasswordOfTheSignedInAccount(): Unit = StandIn().use { s ->
        s.addAccount("boss2", "pass-word-2", listOf("admin"))
        val a = s.signIn()
        assertIs<ServerResult.Err>(runBlocking { a.auth.login("boss2", "pass-word-2", unlocking = true) })
        assertEquals(AuthState.SignedIn(a.user), a.session.state.value)
        assertIs<ServerResult.Ok<*>>(runBlocking { a.auth.login("admin", StandIn.ADMIN_PASSWORD, unlocking = true) })
    }

    /**
     * Two programs share one vault file. The second program's load must read back the session the
     * first one wrote, and then make authorised calls with it.
     */
    @Test
    fun aRememberedSessionIsRestoredFromTheVault(): Unit = StandIn().use { s ->
        val file = File(s.dataDir, "session.bin")
        val first = s.signIn(vault = DpapiTokenVault(file))
        val (session, _, client) = s.program(DpapiTokenVault(file))
        runBlocking { session.load() }
        assertEquals(AuthState.SignedIn(first.user), session.state.value)
        assertIs<ServerResult.Ok<String>>(runBlocking { client.request("GET", "/me") { it } })
    }

    @Test
    fun anExpiredTokenIsRenewedOnceAndTheCallRetried(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val old = a.session.accessToken!!
        // The server forgets the access token but still knows the session's refresh token.
        synchronized(s.store) { s.store.sessions.remove(old)!!.let { s.store.sessions["gone"] = it.copy(accessToken = "gone") } }
        assertIs<ServerResult.Ok<String>>(runBlocking { a.client.request("GET", "/me") { it } })
        assertNotEquals(old, a.session.accessToken)
    }

    @Test
    fun aRefusedRenewalEndsTheSession(): Unit = StandIn().use { s ->
        val a = s.signIn()
        // With every session removed, renewal fails as well. The error is marked as ending the
        // session, and the state becomes SignedOut with EXPIRED as the reason.
        synchronized(s.store) { s.store.sessions.clear() }
        val error = assertIs<ServerResult.Err>(runBlocking { a.client.request("GET", "/me") { it } }).error
        assertTrue(error.endsSession)
        assertEquals(AuthState.SignedOut(SignOutReason.EXPIRED), a.session.state.value)
    }

    @Test
    fun forcedNewPasswordUsesTheRememberedOneOrAsksForIt(): Unit = StandIn().use { s ->
        synchronized(s.store) { s.addAccount("staff2", "temp-pass-1", listOf("staff")).apply { mustChangePassword = true; permOverrides = mapOf("pc.use" to true) } }
        // This vault is kept so that a second program can load the same session, as after a
        // restart.
        val vault = InMemoryTokenVault()
        val a = s.signIn("staff2", "temp-pass-1", vault)
        assertTrue(a.user.mustChangePassword)
        // A null current password works here because this session was just signed in with a
        // password, and the state's user then drops mustChangePassword.
        assertIs<ServerResult.Ok<*>>(runBlocking { a.auth.changePassword(null, "new-pass-22") })
        assertEquals(false, (a.session.state.value as AuthState.SignedIn).user.mustChangePassword)
        // A session restored after a restart has no password to send: the server asks for it.
        val (session, auth, _) = s.program(vault)
        runBlocking { session.load() }
        val error = assertIs<ServerResult.Err>(runBlocking { auth.changePassword(null, "new-pass-33") }).error
        assertEquals("password_required", error.reason)
    }

    @Test
    fun aConflictAnswerIsConflictWithTheServerMessage() {
        // Port 0 takes any free port, and the context "/" answers every path with the same 409
        // body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = """{"reason":"version","message":"다른 사람이 먼저 고쳤어요."}""".toByteArray()
            ex.sendResponseHeaders(409, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // clientOf has no token, so this checks the error mapping by itself.
            val error = assertIs<ServerResult.Err>(runBlocking { clientOf("http://127.0.0.1:${server.address.port}").request("PUT", "/inventory/records/1", body = "{}") { it } }).error
            assertEquals(ServerErrorCode.CONFLICT, error.code)
            // The test expects the reason "version" to count as a version conflict, with the
            // message and the 409 status passed through.
            assertTrue(error.isVersionConflict())
            assertEquals("다른 사람이 먼저 고쳤어요.", error.message)
            assertEquals(409, error.httpStatus)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aDroppedConnectionIsNetwork() {
        // The ServerSocket accepts and then closes each connection, so the request fails without
        // getting any HTTP answer.
        val socket = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        // runCatching lets the thread end quietly when closing the socket makes accept throw.
        val dropper = thread { runCatching { while (true) socket.accept().close() } }
        try {
            val error = assertIs<ServerResult.Err>(runBlocking { clientOf("http://127.0.0.1:${socket.localPort}").request("GET", "/me") { it } }).error
            assertEquals(ServerErrorCode.NETWORK, error.code)
            // No answer arrived, so there is no status to report.
            assertEquals(null, error.httpStatus)
        } finally {
            // The socket is closed before join, because its accept only returns once the socket is
            // closed, and the thread would never end otherwise.
            socket.close()
            dropper.join()
        }
    }

    @Test
    fun anUploadedPhotoDownloadsAndAMissingCleanCopyIs404(): Unit = StandIn().use { s ->
        val a = s.signIn()
        // 70 000 bytes is more than the 65 536-byte download buffer, so the download needs at
        // least two reads. The repeating byte pattern makes any reordering visible.
        val photo = File(s.dataDir, "p.jpg").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        // A fresh temporary directory holds no ".sent" marker, so the upload really goes to the
        // server.
        val media = FileMediaClient(a.client, Files.createTempDirectory("media").toFile())
        assertIs<ServerResult.Ok<Unit>>(runBlocking { media.upload(MediaSpec("photo-1", "image", "contract_scan", "image/jpeg"), photo) })
        val clean = runBlocking { a.client.download("/media/photo-1", mapOf("variant" to "clean"), ByteArrayDownloadSink()) }
        // No clean copy was ever made, so the 404 status reaches the caller through the error.
        assertEquals(404, assertIs<ServerResult.Err>(clean).error.httpStatus)
        val sink = ByteArrayDownloadSink()
        assertIs<ServerResult.Ok<Unit>>(runBlocking { a.client.download("/media/photo-1", mapOf("variant" to "original"), sink) })
        // The original variant must come back byte for byte as it was uploaded.
        assertTrue(photo.readBytes().contentEquals(sink.getBytes()))
    }

    /** A client that is not signed in, for servers that answer anything alike. */
    private fun clientOf(url: String): ServerClient =
        desktopServerClient(url, SessionManager(desktopServerApi(url, StandIn.CLIENT_HEADER), InMemoryTokenVault()), StandIn.CLIENT_HEADER)
}
