package com.velnerio.desktop.platform

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Reads, writes and defaults [DesktopSettings] — the OS-facing half of the settings layer.
 *
 * It degrades to "use the defaults and carry on" and never turns a broken settings file
 * into a dead app: an unreadable file yields the defaults, and a failing disk on save is
 * ignored rather than thrown into the caller.
 */
class DesktopSettingsStore(private val file: File) {
    // ignoreUnknownKeys lets this build read a settings file that carries keys it doesn't know.
    private val json =
        Json {
            ignoreUnknownKeys = true
            // With encodeDefaults, every field is written out, so the saved file is complete and
            // can be edited by hand.
            encodeDefaults = true
            prettyPrint = true
        }

    fun load(): DesktopSettings =
        try {
            // A missing file returns plain defaults without sanitize. A decoded file is always
            // clamped, so load never returns a value below the limits.
            if (file.isFile) sanitize(json.decodeFromString<DesktopSettings>(file.readText(Charsets.UTF_8))) else DesktopSettings()
        } catch (_: Exception) {
            // Unreadable settings fall back to the defaults.
            DesktopSettings()
        }

    fun save(settings: DesktopSettings) {
        // A failed save is ignored — settings are a preference, not a credential.
        //
        // The write goes through a temp file and an atomic move so an interrupted write
        // never leaves a truncated settings file behind; where the file system cannot
        // move atomically, a plain replacing move is used instead.
        try {
            file.parentFile?.mkdirs()
            // The scratch file sits in the same directory, which is what lets the move stay
            // atomic. A stale .tmp left by a crash is simply overwritten.
            val scratch = File("${file.path}.tmp")
            scratch.writeText(json.encodeToString(settings), Charsets.UTF_8)
            try {
                // A replacing move overwrites the old file in one step. Without REPLACE_EXISTING
                // the move fails once a settings file already exists.
                Files.move(scratch.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(scratch.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Clamp values a hand-edited or old file could have broken: the window is kept at
     * least 1280×720 and the lock time within 5..60 minutes.
     */
    private fun sanitize(s: DesktopSettings): DesktopSettings =
        s.copy(
            window = s.window.copy(width = s.window.width.coerceAtLeast(DesktopSettings.MIN_WIDTH), height = s.window.height.coerceAtLeast(DesktopSettings.MIN_HEIGHT)),
            lockMinutes = s.lockMinutes.coerceIn(5, 60),
        )
}
