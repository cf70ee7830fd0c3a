package com.velnerio.core.server.platform

import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Uploads photos as `PUT /media/{photoId}` ({mediaType, purpose, contentType, data: base64}).
 * [dir] notes each photo id sent, so reading the same photo again does not upload it twice.
 */
class FileMediaClient(private val client: ServerClient, private val dir: File) : MediaClient {
    override suspend fun upload(spec: MediaSpec, file: File): ServerResult<Unit> {
        // One marker per photo id. Its presence alone decides whether to skip the upload.
        val sent = File(dir, "${spec.photoId}.sent")
        if (sent.isFile) return ServerResult.Ok(Unit)
        val body = withContext(Dispatchers.IO) {
            buildJsonObject {
                put("mediaType", spec.mediaType)
                put("purpose", spec.purpose)
                put("contentType", spec.contentType)
                // The whole file is read into memory, and base64 grows it by a third: 70,000 bytes
                // become 93,336 characters.
                put("data", Base64.getEncoder().encodeToString(file.readBytes()))
            }.toString()
        }
        // Uses the long timeout for big bodies. The answer's body is not read.
        val r = client.requestLong("PUT", "/media/${spec.photoId}", body = body) { }
        // The marker is written only after Ok, so a failed upload is tried again next time.
        if (r is ServerResult.Ok) withContext(Dispatchers.IO) { dir.mkdirs(); sent.writeText(spec.purpose) }
        return r
    }
}
