// STAND-IN: the shop server's photo endpoints (upload and download of contract and inventory photos), written from the
// desktop client's calls, on the stand-in's store (see StandInServer.kt). Not part of the desktop program.
package com.velnerio.stub.server

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.Base64

/**
 * Photos the client uploads (FileMediaClient: PUT /media/{photoId} with base64 data), kept under
 * settings.mediaDir/<photoId>/<variant>. GET /media/{photoId}?variant=original|clean gives the bytes;
 * a variant not there (no clean copy made) is 404.
 */
fun Router.mediaRoutes() {
    put("/media/{photoId}") { call ->
        val a = call.require()
        val body = call.json()
        fun text(key: String) = (body[key] as? JsonPrimitive)?.content
        val bytes = runCatching { Base64.getDecoder().decode(text("data").orEmpty()) }.getOrNull()
            ?.takeIf { it.isNotEmpty() } ?: throw HttpFail(400, "bad_request", "사진 내용이 없어요.")
        val dir = mediaDir(call)
        dir.mkdirs()
        File(dir, "original").writeBytes(bytes)
        File(dir, "content-type").writeText(text("contentType") ?: "application/octet-stream")
        call.store.audit(a, "media.upload", call.param("photoId"), null,
            buildJsonObject { put("purpose", text("purpose")); put("mediaType", text("mediaType")) }, undo = "no")
        Reply.ok()
    }

    get("/media/{photoId}") { call ->
        call.require()
        val dir = mediaDir(call)
        val variant = call.query["variant"] ?: "original"
        val file = File(dir, variant).takeIf { variant in VARIANTS && it.isFile }
            ?: throw HttpFail(404, "not_found", "사진을 찾을 수 없어요.")
        Reply(200, file.readBytes(), File(dir, "content-type").takeIf { it.isFile }?.readText() ?: "application/octet-stream")
    }
}

private val VARIANTS = setOf("original", "clean")

private fun mediaDir(call: Call): File {
    val id = call.param("photoId")
    if (!id.matches(Regex("[A-Za-z0-9_-]{1,80}"))) throw HttpFail(400, "bad_request", "사진 id가 맞지 않아요.")
    return File(call.server.settings.mediaDir, id)
}
