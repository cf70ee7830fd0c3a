package com.velnerio.desktop.update

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks a file already on disk against the release's size and SHA-256 hash.
 */
fun verifyFile(file: File, release: UpdateRelease): FileCheck {
    // A missing path or a size mismatch is reported before any hashing.
    if (!file.isFile || file.length() != release.size) return FileCheck.WRONG_SIZE
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buffer = ByteArray(262144)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
        }
    }
    // Each byte becomes two lowercase hex digits, matching the manifest's format; 0x0a gives "0a".
    val hex = digest.digest().joinToString("") { "%02x".format(it) }
    return if (hex == release.sha256) FileCheck.OK else FileCheck.WRONG_HASH
}

class UpdateClient(
  private val http: HttpClient,
  serverUrl: String,
  private val dir: File,
) {
  private val root: String = serverUrl.trim().trimEnd('/') + "/api/v1/desktop"

  val manifestUrl: String get() = "$root/stable/manifest.json"
  val signatureUrl: String get() = "$root/stable/manifest.json.sig"
  fun fileUrl(file: String): String = "$root/files/$file"

  /** null when the manifest or its signature is not served with 200, or the manifest is too large. */
  suspend fun fetchManifest(): Pair<ByteArray, String>? {
    val manifest = http.get(manifestUrl)
    if (manifest.status != HttpStatusCode.OK) return null
    val bytes = manifest.bodyAsBytes()
    // The size is checked only after the whole body is read, so the limit caps what is accepted,
    // not what is downloaded.
    if (bytes.size > MAX_MANIFEST_BYTES) return null
    val signature = http.get(signatureUrl)
    if (signature.status != HttpStatusCode.OK) return null
    return bytes to String(signature.bodyAsBytes(), Charsets.US_ASCII)
  }

  fun target(release: UpdateRelease): File = File(dir, release.file)

  /**
   * Fetches the artifact into place.
   *
   * It goes through a .part file, resumes if a previous attempt left one,
   * verifies the hash, and moves the file into place only on success.
   * Up to [attempts] tries are made; the last failure is returned.
   */
  suspend fun download(
    release: UpdateRelease,
    attempts: Int = 3,
    onProgress: (Long, Long) -> Unit = { _, _ -> },
  ): DownloadResult = withContext(Dispatchers.IO) {
    dir.mkdirs()
    // Runs before the target check so stale installers from other releases are cleared even when
    // this one is already present.
    removeOthers(release)

    val target = target(release)
    if (target.isFile) {
      // An existing target is reused only if it still verifies; otherwise it is deleted and
      // refetched.
      if (verifyFile(target, release) == FileCheck.OK) return@withContext DownloadResult.Ready(target)
      target.delete()
    }

    val part = File(dir, "${release.file}.part")
    var last: DownloadResult = DownloadResult.Failed("not started")
    repeat(attempts) {
      try {
        fetchInto(part, release, onProgress)
      } catch (e: IOException) {
        last = DownloadResult.Failed("io: ${e.javaClass.simpleName}")
        // The part file is kept, so the next attempt resumes from its current length.
        return@repeat
      }
      try {
        when (val check = verifyFile(part, release)) {
          FileCheck.OK -> {
            target.delete()
            // target was deleted first because renameTo does not replace an existing file on every
            // platform.
            if (!part.renameTo(target)) throw IOException("rename failed")
            return@withContext DownloadResult.Ready(target)
          }
          else -> {
            // A part that fails the check is removed so the next attempt starts from byte 0
            // instead of resuming bad data.
            part.delete()
            last = DownloadResult.Failed(check.name.lowercase(), check)
          }
        }
      } catch (e: IOException) {
        last = DownloadResult.Failed("io: ${e.javaClass.simpleName}")
      }
    }
    last
  }

  private suspend fun fetchInto(part: File, release: UpdateRelease, onProgress: (Long, Long) -> Unit) {
    var have = if (part.isFile) part.length() else 0L
    // A part already at or past the manifest size is not refetched; the hash check after it
    // decides whether it is kept or deleted.
    if (have >= release.size) return
    http.prepareGet(fileUrl(release.file)) {
      if (have > 0) header(HttpHeaders.Range, "bytes=$have-")
    }.execute { response ->
      // 200 means the server ignored the Range header and is sending the file
      // from the start. Treating that as resuming would append a whole package
      // onto the first half of it.
      val resuming = when (response.status) {
        // 206 with nothing on disk is treated as a fresh write, since no Range header was sent.
        HttpStatusCode.PartialContent -> have > 0
        HttpStatusCode.OK -> false
        else -> throw IOException("HTTP ${response.status.value}")
      }
      // Progress and the size guard then count from zero, matching the truncated file.
      if (!resuming) have = 0
      val input = response.bodyAsChannel()
      FileOutputStream(part, /* append = */ resuming).use { out ->
        val buffer = ByteArray(64 * 1024)
        var written = have
        while (true) {
          val n = input.readAvailable(buffer, 0, buffer.size)
          if (n == -1) break
          // Zero bytes means nothing was ready yet; the loop ends only at -1, end of stream.
          if (n == 0) continue
          written += n
          // More than the manifest describes can never match its hash.
          if (written > release.size) throw IOException("longer than the manifest")
          out.write(buffer, 0, n)
          onProgress(written, release.size)
        }
      }
    }
  }

  /** Deletes other installers and partial downloads, keeping only those of this release. */
  private fun removeOthers(release: UpdateRelease) {
    dir.listFiles()?.forEach { f ->
      if (f.name.startsWith("VelneRio-") && (f.name.endsWith(".msi") || f.name.endsWith(".msi.part"))) {
        if (f.name != release.file && f.name != "${release.file}.part") f.delete()
      }
    }
  }

  companion object {
    /** Manifests larger than this are rejected. */
    const val MAX_MANIFEST_BYTES = 64 * 1024

    fun http(clientHeader: String): HttpClient = HttpClient(Java) {
      // Non-2xx statuses are returned, not thrown, so callers can check the status themselves.
      expectSuccess = false
      install(DefaultRequest) { header("x-flex-client", clientHeader) }
      install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 60_000
        // No fixed limit overall; a stalled transfer is caught by socketTimeout.
        requestTimeoutMillis = Long.MAX_VALUE
      }
    }
  }
}
