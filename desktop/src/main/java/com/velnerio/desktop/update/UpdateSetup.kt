package com.velnerio.desktop.update

import com.velnerio.desktop.DesktopBuildInfo
import com.velnerio.desktop.platform.DesktopLog
import com.velnerio.desktop.platform.DesktopPaths
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the self-update model for the desktop.
 */
object UpdateSetup {

    /**
     * The path of the launcher, taken from the `jpackage.app-path` system property. It is null
     * when the property is missing or blank, or does not point at an existing file.
     */
    fun appPath(): String? =
        System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() && File(it).isFile }

    /**
     * null means the updater is off because the version is not MAJOR.MINOR.BUILD; a warning is
     * logged in that case. restartArgs are handed to the model for restarting after an install.
     */
    fun create(
        buildInfo: DesktopBuildInfo,
        paths: DesktopPaths,
        log: DesktopLog,
        scope: CoroutineScope,
        onQuit: () -> Unit,
        restartArgs: String = ""
    ): UpdateModel? {
        // A version that does not parse turns the whole updater off instead of comparing against a
        // guess.
        val current = AppVersion.parse(buildInfo.version) ?: run {
            log.warn("update", "version ${buildInfo.version} is not MAJOR.MINOR.BUILD, updater off")
            return null
        }
        // The client downloads into the same updatesDir that the installer and pendingDir use.
        val client = UpdateClient(
            http = UpdateClient.http(buildInfo.clientHeader),
            serverUrl = buildInfo.serverUrl,
            dir = paths.updatesDir
        )
        // The key may be null when the resource is absent; the model still gets built.
        return UpdateModel(
            scope = scope,
            source = client.asSource(),
            key = UpdateKey.fromResource(),
            installer = UpdateInstaller(paths.updatesDir),
            running = current,
            appPath = appPath(),
            log = { log.info("update", it) },
            onQuit = onQuit,
            updatesDir = paths.updatesDir,
            restartArgs = restartArgs
        )
    }
}
