// STAND-IN: the shop server's update endpoints (the signed manifest and the installer files), written from the
// desktop client's calls, on the stand-in's store (see StandInServer.kt). Not part of the desktop program.
package com.velnerio.stub.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * The stand-in's update endpoints (see StandInServer.kt), no sign-in needed:
 * GET /desktop/stable/manifest.json, /desktop/stable/manifest.json.sig and /desktop/files/{file}
 * (Range `bytes=N-` → 206), all from [ServerSettings.releasesDir]. That folder holds the installer
 * (VelneRio-<version>.msi) and `release.json`: {"version", "notes"?, "mandatory"?, "minSupported"?,
 * "blocked"?, "releasedAt"?, "file"?}. From these the server writes `manifest.json` (size and sha256
 * of the installer computed here) and `manifest.json.sig` (base64 Ed25519 over the exact bytes) into
 * the folder, again whenever release.json or the installer is newer than the signature.
 * The signing key is the file named by -Dflex.stub.update.key / FLEX_STUB_UPDATE_KEY, by default
 * `stubs/server/update-signing.key` (from the repo root): the private half of /update-key.pub.
 */
fun Router.updateRoutes(settings: ServerSettings) {
    get("/desktop/stable/manifest.json") { Reply(200, published(settings).first.readBytes()) }
    get("/desktop/stable/manifest.json.sig") { Reply(200, published(settings).second.readBytes(), "text/plain") }

    get("/desktop/files/{file}") { call ->
        val name = call.param("file")
        val file = settings.releasesDir?.let { File(it, name) }
        if (file == null || name.contains('/') || name.contains('\\') || name.startsWith(".") || !file.isFile) {
            throw HttpFail(404, "not_found", "업데이트 파일이 없어요.")
        }
        val size = file.length()
        val from = call.header("range")?.let { Regex("""^bytes=(\d+)-$""").find(it.trim()) }?.groupValues?.get(1)?.toLong()
        when {
            from == null -> Reply(200, file.readBytes(), "application/octet-stream")
            from >= size -> Reply(416, ByteArray(0), "application/octet-stream", mapOf("Content-Range" to "bytes */$size"))
            else -> {
                val rest = ByteArray((size - from).toInt())
                RandomAccessFile(file, "r").use { it.seek(from); it.readFully(rest) }
                Reply(206, rest, "application/octet-stream", mapOf("Content-Range" to "bytes $from-${size - 1}/$size"))
            }
        }
    }
}

/** The manifest and its signature for what is published in the releases folder, (re)written when stale. */
private fun published(settings: ServerSettings): Pair<File, File> {
    val dir = settings.releasesDir
    val description = dir?.let { File(it, "release.json") }
    if (description == null || !description.isFile) throw HttpFail(404, "not_found", "올려 둔 업데이트가 없어요.")
    val release = runCatching { stubJson.parseToJsonElement(description.readText()).jsonObject }.getOrNull()
    val version = (release?.get("version") as? JsonPrimitive)?.content
        ?: throw HttpFail(500, "bad_release", "release.json에 version이 없어요.")
    val installer = File(dir, (release["file"] as? JsonPrimitive)?.content ?: "VelneRio-$version.msi")
    if (!installer.isFile) throw HttpFail(404, "not_found", "업데이트 파일이 없어요.")
    val manifest = File(dir, "manifest.json")
    val sig = File(dir, "manifest.json.sig")
    if (manifest.isFile && sig.isFile && sig.lastModified() >= maxOf(description.lastModified(), installer.lastModified())) {
        return manifest to sig
    }
    val bytes = buildJsonObject {
        put("schema", 1)
        put("channel", "stable")
        put("latest", buildJsonObject {
            put("version", version)
            release["releasedAt"]?.let { put("releasedAt", it) }
            put("file", installer.name)
            put("size", installer.length())
            put("sha256", sha256Hex(installer))
            put("notes", release["notes"] ?: JsonArray(emptyList()))
            put("mandatory", release["mandatory"] ?: JsonPrimitive(false))
        })
        put("minSupported", release["minSupported"] ?: JsonPrimitive("1.0.0"))
        put("blocked", release["blocked"] ?: JsonArray(emptyList()))
    }.toString().toByteArray()
    val signer = Signature.getInstance("Ed25519")
    signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(signingKey())))
    signer.update(bytes)
    manifest.writeBytes(bytes)
    sig.writeText(Base64.getEncoder().encodeToString(signer.sign()))
    return manifest to sig
}

private fun signingKey(): ByteArray {
    val file = File(ServerSettings.setting("update.key") ?: "stubs/server/update-signing.key")
    val text = runCatching { file.readLines() }.getOrNull()
        ?: throw HttpFail(500, "no_signing_key", "업데이트 서명 키(${file.path})를 찾지 못했어요.")
    return Base64.getDecoder().decode(text.filterNot { it.startsWith("#") }.joinToString("").trim())
}

private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(262144)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
