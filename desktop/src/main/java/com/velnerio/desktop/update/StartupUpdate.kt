/*
 * Outcome of the previous update, as read from the update state at startup.
 */
package com.velnerio.desktop.update

sealed interface StartupUpdate {
    data object None : StartupUpdate
    data class Updated(val version: String) : StartupUpdate
    /**
     * code is null when msiexec's result file is missing or unreadable.
     */
    data class Failed(val to: String, val code: Int?, val log: String) : StartupUpdate
}
