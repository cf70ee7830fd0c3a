package com.velnerio.desktop.ui.scan

import java.io.File

/** One image file to scan, with its label and scan/photo ids. */
data class ScanImage(
    val file: File,
    val label: String,
    val scanId: String,
    val photoId: String,
)
