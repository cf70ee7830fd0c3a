package com.velnerio.desktop.inventory

/** Result of saving a single scan row. */
sealed interface SaveOutcome {
    data object Saved : SaveOutcome

    data class Failed(val message: String) : SaveOutcome

    /**
     * Kept apart from Failed so callers can tell a conflicting save from an ordinary error.
     */
    data class Conflict(val message: String) : SaveOutcome
}
