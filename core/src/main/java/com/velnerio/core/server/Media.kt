package com.velnerio.core.server

import java.io.File

/** One photo to upload under the id the client chose ([photoId]). */
data class MediaSpec(val photoId: String, val mediaType: String, val purpose: String, val contentType: String)

interface MediaClient {
    /**
     * FileMediaClient answers Ok without any call for a photo id it has already sent.
     */
    suspend fun upload(spec: MediaSpec, file: File): ServerResult<Unit>
}
