package com.velnerio.desktop.ui.scan

/** Scan images plus the entries that were skipped, as string pairs. */
data class PreparedScan(val images: List<ScanImage>, val skipped: List<Pair<String, String>>)
