/*
 * Builds the desktop object graph in dependency order. A rememberable vault wraps the session
 * vault, and the session manager sits on that vault and the API. Authentication, the feature
 * client and the desktop auth layer then build on the session. create() supplies the production
 * pieces: a log in the log directory, an API and client for the build's server URL and client
 * header, and file-backed DpapiTokenVault instances. Features are looked up by their menu key.
 */
package com.velnerio.desktop

import com.velnerio.core.server.AuthRepository
import com.velnerio.core.server.ServerApi
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.SessionManager
import com.velnerio.core.server.TokenVault
import com.velnerio.core.server.platform.DpapiTokenVault
import com.velnerio.core.server.platform.desktopServerApi
import com.velnerio.core.server.platform.desktopServerClient
import com.velnerio.desktop.admin.AiFeature
import com.velnerio.desktop.admin.BackupsFeature
import com.velnerio.desktop.admin.DashboardFeature
import com.velnerio.desktop.admin.LogsFeature
import com.velnerio.desktop.admin.PeopleFeature
import com.velnerio.desktop.admin.SettingsFeature
import com.velnerio.desktop.auth.DesktopAuth
import com.velnerio.desktop.inventory.InventoryFeature
import com.velnerio.desktop.lessons.ChatViewFeature
import com.velnerio.desktop.lessons.LessonsFeature
import com.velnerio.desktop.platform.DesktopLog
import com.velnerio.desktop.platform.DesktopPaths
import com.velnerio.desktop.platform.DesktopSettingsStore
import com.velnerio.desktop.platform.InstallStore
import com.velnerio.desktop.platform.RememberableVault
import com.velnerio.desktop.sales.ContractsFeature
import com.velnerio.desktop.sales.MembersFeature
import com.velnerio.desktop.shell.DesktopMenu
import com.velnerio.desktop.shell.DesktopMenus
import com.velnerio.desktop.shell.IdleTracker
import com.velnerio.desktop.ui.feature.DesktopFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Wires the desktop's components.
 *
 * [sessionVault] stores the session tokens, [installVault] the install's own data.
 */
class DesktopContainer(
    val buildInfo: DesktopBuildInfo,
    val paths: DesktopPaths,
    val log: DesktopLog,
    /** Server API used by [session] and [auth]. */
    val api: ServerApi,
    sessionVault: TokenVault,
    installVault: TokenVault,
    clientFactory: (SessionManager) -> ServerClient,
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {
    /** The session vault, wrapped in a [RememberableVault]. */
    val vault: RememberableVault = RememberableVault(sessionVault)
    /**
     * Shares [vault] with desktopAuth, so both see the same stored tokens. It is declared after
     * vault because property initializers run top to bottom.
     */
    val session: SessionManager = SessionManager(api, vault)
    val install: InstallStore = InstallStore(installVault)
    /**
     * Device info is passed as a function reference, so each call reads whatever install holds at
     * that moment.
     */
    val auth: AuthRepository = AuthRepository(api, session, deviceInfoProvider = install::deviceInfo)

    /** Client for the feature screens, built around [session]. */
    val client: ServerClient = clientFactory(session)

    /**
     * Gets appScope, whose SupervisorJob keeps one failed child coroutine from cancelling the
     * others.
     */
    val desktopAuth: DesktopAuth = DesktopAuth(auth, session, vault, install, log, appScope)
    val settings: DesktopSettingsStore = DesktopSettingsStore(paths.settingsFile)

    val idle: IdleTracker = IdleTracker()
    val menus: List<DesktopMenu> = DesktopMenus.all
    /**
     * associateBy keeps the last entry for a duplicate menuKey, so two features sharing a key
     * would silently drop the earlier one.
     */
    val features: Map<String, DesktopFeature> =
        listOf(
            DashboardFeature,
            InventoryFeature,
            ContractsFeature,
            MembersFeature,
            LessonsFeature,
            ChatViewFeature,
            PeopleFeature,
            AiFeature,
            LogsFeature,
            SettingsFeature,
            BackupsFeature,
        ).associateBy(DesktopFeature::menuKey)

    companion object {
        fun create(
            buildInfo: DesktopBuildInfo,
            paths: DesktopPaths = DesktopPaths(),
        ): DesktopContainer {
            // Echo is on only when the flex.logEcho system property equals exactly "true"; any
            // other value, or no property, leaves it off.
            val log = DesktopLog(dir = paths.logDir, echo = System.getProperty("flex.logEcho") == "true")
            // SMS device verification is gone; delete its leftover file.
            if (removeLegacyDeviceFile(paths)) log.info("auth", "removed the old device.bin (no SMS check any more)")
            // The client factory is a lambda so the client can wrap the SessionManager that the
            // constructor creates, which does not exist yet here.
            return DesktopContainer(
                buildInfo = buildInfo,
                paths = paths,
                log = log,
                api = desktopServerApi(buildInfo.serverUrl, clientHeader = buildInfo.clientHeader),
                sessionVault = DpapiTokenVault(paths.sessionFile),
                installVault = DpapiTokenVault(paths.installFile),
                clientFactory = { session ->
                    desktopServerClient(buildInfo.serverUrl, session, clientHeader = buildInfo.clientHeader)
                },
            )
        }

        /**
         * Deletes the legacy device token file if present.
         * Returns true when a file was actually removed.
         */
        fun removeLegacyDeviceFile(paths: DesktopPaths): Boolean {
            val file = paths.legacyDeviceTokenFile
            // Delete is tried only on an existing regular file, so a missing path or a directory
            // returns false without touching anything.
            return file.isFile && file.delete()
        }

        /** True when [url] points at this machine over plain http. */
        fun isLocalServer(url: String): Boolean =
            Regex("""^http://(127\.0\.0\.1|localhost)(:\d+)?/?$""").matches(url.trim())
    }
}
