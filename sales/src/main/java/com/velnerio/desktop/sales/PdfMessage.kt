/*
 * Holds message text, an optional file, and a failure flag that defaults to false.
 */
package com.velnerio.desktop.sales

import java.io.File

data class PdfMessage(
    val text: String,
    val file: File? = null,
    val failed: Boolean = false,
)
