package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/**
 * Statuszähler für offene Rollen-Gesuche und Link-Prüfungen.
 * Jedes Feld ist separat `null`, wenn der Wert fehlt.
 */
@Serializable
data class PendingStats(
    val roleRequests: Int? = null,
    val linkReviews: Int? = null,
)
