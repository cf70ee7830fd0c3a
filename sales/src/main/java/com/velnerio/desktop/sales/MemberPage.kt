package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

/**
 * Paginated member page `{"items":[...], "next":<cursor|null>}`.
 * Both fields are optional; missing fields fall back to the empty page.
 */
@Serializable
internal data class MemberPage(
    val items: List<DeskMember> = emptyList(),
    val next: String? = null,
)
