package com.velnerio.testing

import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.InMemoryTokenVault
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.TokenVault
import com.velnerio.core.server.model.DeviceInfo
import com.velnerio.core.server.model.User
import com.velnerio.core.server.platform.desktopServerApi
import com.velnerio.core.server.platform.desktopServerClient
import com.velnerio.stub.server.Account
import com.velnerio.stub.server.ServerSettings
import com.velnerio.stub.server.StandInServer
import com.velnerio.stub.server.Store
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * The stand-in server on a free loopback port, with the admin account [ADMIN_ID]/[ADMIN_PASSWORD],
 * for tests that go through the client as the program does:
 *
 *     StandIn().use { s -> val a = s.signIn(); a.client.get<…>("/…") }
 */
class StandIn : AutoCloseable {
    val dataDir: File = Files.createTempDirectory("velnerio-standin").toFile()
    val server = StandInServer(ServerSettings(port = 0, adminLoginId = ADMIN_ID, adminPassword = ADMIN_PASSWORD, dataDir = dataDir))
    val port: Int = server.start()
    val url: String = "http://127.0.0.1:$port"
    val store: Store get() = server.store

    /** A signed-in program: the same session, auth and client that DesktopContainer wires. */
    class Signed(val session: SessionManager, val auth: AuthRepository, val client: ServerClient, val user: User)

    /**
     * Signs in through [AuthRepository] as the login screen does. [vault] holds the session (the
     * program's RememberableVault); [installId] is this "PC".
     */
    fun signIn(
        loginId: String = ADMIN_ID,
        password: String = ADMIN_PASSWORD,
        vault: TokenVault = InMemoryTokenVault(),
        installId: String = UUID.randomUUID().toString(),
    ): Signed = runBlocking {
        val (session, auth, client) = program(vault, installId)
        /**
         * The session is loaded from the vault before login, in the same order the program uses,
         * so a vault handed over from an earlier program is read first.
         */
        session.load()
        /**
         * A failed sign-in throws AssertionError carrying the server's error, so the test stops
         * here rather than at a later request.
         */
        when (val r = auth.login(loginId, password)) {
            is ServerResult.Ok -> Signed(session, auth, client, r.value)
            is ServerResult.Err -> throw AssertionError("sign-in of $loginId failed: ${r.error}")
        }
    }

    /** The session, auth and client of one program over [vault], not signed in yet. */
    fun program(vault: TokenVault = InMemoryTokenVault(), installId: String = UUID.randomUUID().toString()): Triple<SessionManager, AuthRepository, ServerClient> {
        val api = desktopServerApi(url, clientHeader = CLIENT_HEADER)
        val session = SessionManager(api, vault)
        val auth = AuthRepository(api, session) { DeviceInfo(installId, "테스트 PC", "desktop") }
        // The client is built over the same session that auth signs in, and with the same url and
        // header as the api.
        return Triple(session, auth, desktopServerClient(url, session, clientHeader = CLIENT_HEADER))
    }

    /** An account made in the store, as the admin part would. */
    fun addAccount(loginId: String, password: String, roles: List<String>, name: String = loginId): Account =
        synchronized(store) { store.addAccount(loginId = loginId, password = password, name = name, roles = roles) }

    override fun close() {
        // The server is stopped before its data directory is deleted, so files are not removed
        // while it may still use them.
        server.stop()
        dataDir.deleteRecursively()
    }

    companion object {
        const val ADMIN_ID = "admin"
        const val ADMIN_PASSWORD = "admin-pass-1"
        const val CLIENT_HEADER = "desktop/1.0.0"
    }
}
