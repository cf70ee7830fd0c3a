package com.velnerio.desktop.admin

import kotlinx.serialization.json.JsonElement
import kotlin.text.take

/** Короткий превью JSON, обрезанный до max символов с многоточием. */
internal fun JsonElement?.short(max: Int = 120): String {
    // A null receiver yields an empty string rather than "null".
    val s = this?.toString() ?: return ""
    // Take max-1 so the ellipsis keeps the result at max characters.
    return if (s.length <= max) s else s.take(max - 1) + "…"
}
