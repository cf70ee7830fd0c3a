package com.velnerio.desktop.platform

import kotlinx.serialization.Serializable

/**
 * Persisted desktop-only preferences: window geometry, last-open menu,
 * auto-lock timeout, side-menu state and table column widths.
 */
@Serializable
data class DesktopSettings(
    val window: WindowPlacement = WindowPlacement(),
    val lastMenu: String? = null,
    val lockMinutes: Int = DEFAULT_LOCK_MINUTES,
    /** Whether the workspace side menu is collapsed. */
    val menuCollapsed: Boolean = false,
    /**
     * Remembered column widths per table: tableId -> (columnKey -> width).
     */
    val columnWidths: Map<String, Map<String, Float>> = emptyMap(),
) {
    /**
     * Default size 1440x900 stays above the MIN_WIDTH x MIN_HEIGHT floor. A null x or y means no
     * saved position.
     */
    @Serializable
    data class WindowPlacement(
        val width: Int = 1440,
        val height: Int = 900,
        val x: Int? = null,
        val y: Int? = null,
        val maximized: Boolean = false,
    )

    companion object {
        /**
         * Used when stored settings lack lockMinutes, because kotlinx.serialization fills absent
         * fields from constructor defaults.
         */
        const val DEFAULT_LOCK_MINUTES = 15

        /** Minimum window size. */
        const val MIN_WIDTH = 1280
        const val MIN_HEIGHT = 720
    }
}
