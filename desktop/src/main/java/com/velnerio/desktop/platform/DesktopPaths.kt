package com.velnerio.desktop.platform

import java.io.File

/**
 * Where the desktop client keeps its files, following the Windows convention resolved
 * from the environment rather than hard-coded.
 *
 * - LOCALAPPDATA holds the machine-local files: session, install id, logs and updates.
 * - APPDATA (Roaming) holds the non-secret settings.
 *
 * [local]/[roaming] are injectable and default to the environment; `user.home` is the
 * fallback when a variable is unset or blank, so a missing variable never takes the
 * store down.
 */
class DesktopPaths(
    private val local: File = File(env("LOCALAPPDATA") ?: File(home(), "AppData/Local").path, "VelneRio"),
    private val roaming: File = File(env("APPDATA") ?: File(home(), "AppData/Roaming").path, "VelneRio"),
) {
    /** The older device token file. */
    val legacyDeviceTokenFile: File get() = File(local, "device.bin")

    /**
     * The install id is machine-local, so it is never carried by the roaming profile.
     */
    val installFile: File get() = File(local, "install.bin")

    /** The logged-in identity, kept in a single file. */
    val sessionFile: File get() = File(local, "session.bin")

    /**
     * The logs sit beside the session file under LOCALAPPDATA and stay off the roaming profile.
     */
    val logDir: File get() = File(local, "logs")

    /** User settings — NOT secrets. See [DesktopSettingsStore]. */
    val settingsFile: File get() = File(roaming, "settings.json")

    /** Where update downloads are staged. */
    val updatesDir: File get() = File(local, "updates")

    private companion object {
        // A blank variable counts as unset, so an empty LOCALAPPDATA falls back to user.home
        // instead of resolving to a relative path.
        fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotBlank() }

        fun home(): File = File(System.getProperty("user.home"))
    }
}
