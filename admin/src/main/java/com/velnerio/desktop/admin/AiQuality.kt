/*
 * Holds the scan and assistant quality settings as strings, each defaulting to "normal" when
 * absent on decode.
 */
package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

@Serializable
data class AiQuality(
    val scan: String = "normal",
    val assistant: String = "normal",
)
