package com.velnerio.desktop.ui.scan

import kotlinx.serialization.json.JsonObject

/** Per-image result. [Read] carries the extraction JSON and whether it was
 *  [cached]; [Failed] a short message, with flags for a missing key and
 *  whether a retry is possible. */
sealed interface ScanOutcome {
    /**
     * The cached flag records whether the result was served from cache.
     */
    data class Read(val image: ScanImage, val json: JsonObject, val cached: Boolean) : ScanOutcome
    /**
     * The image is nullable so a failure not tied to one image can be reported; retries are
     * allowed unless set otherwise.
     */
    data class Failed(
        val image: ScanImage?,
        val message: String,
        val keyMissing: Boolean = false,
        val retryable: Boolean = true,
    ) : ScanOutcome
}
