package com.velnerio.desktop

import java.util.Properties

/**
 * What was baked into this build at package time: the server address and the version,
 * read from `/flex-desktop.properties`.
 */
data class DesktopBuildInfo(
    val serverUrl: String,
    val version: String,
) {
    /** Client header value, `desktop/<version>`. */
    val clientHeader: String
        get() = "desktop/$version"

    /**
     * Fallbacks used when the resource or a key is missing or blank.
     */
    companion object {
        const val DEFAULT_SERVER = "http://127.0.0.1:8787"

        fun load(): DesktopBuildInfo {
            val props = Properties()
            // A missing resource leaves the properties empty, so both defaults apply.
            DesktopBuildInfo::class.java.getResourceAsStream("/flex-desktop.properties")
                ?.use { props.load(it) }
            return DesktopBuildInfo(
                serverUrl = props.getProperty("serverUrl")?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER,
                version = props.getProperty("version")?.takeIf { it.isNotBlank() } ?: "0.0.0",
            )
        }
    }
}
