package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** `{ "items": [CategoryItem] }` — 읽을 때와 저장할 때 같은 모양. */
@Serializable
data class CategoriesEnvelope(val items: List<CategoryItem> = emptyList())
