package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** Обёртка страницы листинга: items + курсор next. */
@Serializable
data class AccessPage(
    val items: List<AccessEntry> = emptyList(),
    val next: Long? = null,
)
