package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** Egy oldalnyi naplobejegyzes; <code>next</code> a kovetkezo oldal jelzoje, vagy null. */
@Serializable
data class AuditPage(val items: List<AuditEntry> = emptyList(), val next: Long? = null)
