/*
 * Serializable request body carrying a single key string.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class AiKeyBody(val key: String) {
    /** Не выводит значение ключа. */
    override fun toString(): String = "AiKeyBody(***)"
}
