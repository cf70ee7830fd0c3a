package com.velnerio.desktop.ui.scan

import com.velnerio.core.server.MediaClient
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.serverClientJson
import com.velnerio.desktop.ui.pdf.ImageFiles
import com.velnerio.desktop.ui.pdf.PdfPages
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * 가져온 사진·PDF를 읽을 사진으로 준비하고, 사진마다 업로드한 뒤 AI로 읽는다.
 */
class DesktopScan(
    private val client: ServerClient,
    private val workDir: File = java.nio.file.Files.createTempDirectory("velnerio-scan").toFile().apply { deleteOnExit() },
    private val media: MediaClient = com.velnerio.core.server.platform.FileMediaClient(client, File(workDir, "media")),
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    /**
     * 사진마다 (scanId, photoId) 한 쌍. 키는 파일의 절대 경로라서 같은 사진은 같은 id를 다시 쓴다.
     */
    private val ids = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>()

    suspend fun prepare(files: List<File>): PreparedScan = withContext(Dispatchers.IO) {
        val images = mutableListOf<ScanImage>()
        val skipped = mutableListOf<Pair<String, String>>()
        // Only the first MAX_FILES files are opened. The ones beyond that are reported as a single
        // skipped entry once the loop ends.
        for (file in files.take(MAX_FILES)) {
            when (file.extension.lowercase()) {
                "pdf" -> {
                    // Each PDF renders into its own folder under a fresh id prefix, so pages from
                    // different PDFs never overwrite each other.
                    val rendered = runCatching { PdfPages.render(file, File(workDir, "pages_${newId().take(8)}")) }
                    rendered.onSuccess { result ->
                        result.images.forEachIndexed { index, page ->
                            images += image(page, "${file.name} ${index + 1}쪽")
                        }
                        // Fewer images than pages means the renderer stopped early. The file still
                        // contributes the pages it did render, and a skipped note says how many.
                        if (result.pageCount > result.images.size) {
                            skipped += file.name to "앞의 ${result.images.size}쪽만 읽어요(전체 ${result.pageCount}쪽)."
                        }
                        // An empty PDF is reported as skipped, but it is not treated as a failure.
                        if (result.images.isEmpty()) skipped += file.name to "쪽이 없는 PDF예요."
                    }.onFailure {
                        skipped += file.name to "PDF를 열지 못했어요. 암호가 걸려 있거나 깨진 파일일 수 있어요."
                    }
                }
                "heic", "heif" ->
                    // HEIC는 읽지 않고, 휴대폰에서 JPG로 보내면 된다는 이유를 알려 준다.
                    skipped += file.name to "HEIC 사진은 읽을 수 없어요. 휴대폰에서 JPG로 보내거나 폰 앱으로 찍어 주세요."
                "bmp", "gif", "jpeg", "jpg", "png", "webp" -> images += image(file, file.name)
                else -> skipped += file.name to "사진(JPG·PNG·WEBP)이나 PDF만 읽을 수 있어요."
            }
        }
        // For example, 13 files give one skipped entry for the remaining 3, labelled by count
        // rather than by name.
        if (files.size > MAX_FILES) {
            skipped += "그 밖의 ${files.size - MAX_FILES}개" to "한 번에 ${MAX_FILES}개까지 읽어요."
        }
        PreparedScan(images, skipped)
    }

    private fun image(file: File, label: String): ScanImage {
        // The ids are keyed by absolute path, so preparing the same file twice yields the same
        // scanId and photoId, and a repeated read reuses both.
        val ids = ids.getOrPut(file.absolutePath) { newId() to newId() }
        return ScanImage(file, label, ids.first, ids.second)
    }

    /**
     * [image]를 업로드하고 읽는다. 같은 사진은 [image]에 담긴 같은 id로 부른다.
     */
    suspend fun read(kind: ScanKind, image: ScanImage, date: LocalDate): ScanOutcome {
        // 작업 폴더의 "small"에 서버로 보낼 사본을 만든다.
        val (sendFile, sendError) = withContext(Dispatchers.IO) {
            ImageFiles.forScan(image.file, File(workDir, "small"))
        }
        // When no copy can be made, nothing is uploaded and retryable is false.
        if (sendFile == null) return ScanOutcome.Failed(image, sendError ?: "사진을 읽지 못했어요.", retryable = false)
        // 사본을 photoId로 올리고, 읽기 요청에는 그 photoId를 싣는다.
        val uploaded = media.upload(
            MediaSpec(
                photoId = image.photoId,
                mediaType = "image",
                purpose = kind.purpose,
                contentType = ImageFiles.contentType(sendFile) ?: "image/jpeg",
            ),
            sendFile,
        )
        // The read request is sent only after the upload succeeds, because it refers to the
        // uploaded photoId.
        if (uploaded is ServerResult.Err) return failed(image, uploaded.error)
        val body = buildJsonObject {
            put("scanId", image.scanId)
            put("photoId", image.photoId)
            put("variant", "original")
            put("ocrLines", JsonArray(emptyList()))
            put(kind.dateKey, date.toString())
        }
        return when (val response = client.requestLong("POST", kind.path, body = body.toString(), parse = { text -> serverClientJson.parseToJsonElement(text).jsonObject })) {
            is ServerResult.Err -> failed(image, response.error)
            is ServerResult.Ok -> {
                // 응답의 result만 넘기고, cached로 서버 캐시에서 왔는지 알린다.
                val result = response.value["result"] as? JsonObject
                // An Ok response without a result object is still reported as a failure. Because
                // retryable keeps its default here, the image can be retried.
                if (result == null) {
                    ScanOutcome.Failed(image, "AI가 읽은 내용이 비어 있어요. 다시 해 주세요.")
                } else {
                    // cached is true only when the field's text is exactly "true". A missing or
                    // non-primitive field counts as false.
                    ScanOutcome.Read(image, result, cached = (response.value["cached"] as? JsonPrimitive)?.content == "true")
                }
            }
        }
    }

    /** 임시 파일·변환물을 치운다. */
    fun clear() {
        // Only the contents are deleted, so the work directory itself stays usable and later
        // prepare or read calls can write into it again. A failure partway through is swallowed,
        // so clear never throws.
        runCatching { workDir.listFiles()?.forEach { it.deleteRecursively() } }
        // Clearing the ids means a photo prepared again after clear gets a fresh scanId and
        // photoId instead of reusing the old pair.
        ids.clear()
    }

    companion object {
        const val MAX_FILES = 10

        const val KEY_MISSING_MESSAGE = "가게의 AI 키가 아직 설정되지 않아서 AI로 읽을 수 없어요. 관리자가 폰 앱의 AI 설정에서 키를 넣으면 쓸 수 있어요."

        /**
         * The order of checks matters. AI key problems are matched by reason before the network
         * and 403 checks, so they always get the key message and keyMissing=true.
         */
        fun failed(image: ScanImage?, error: ServerError): ScanOutcome.Failed = when {
            error.reason == "ai_key_missing" -> ScanOutcome.Failed(
                image, KEY_MISSING_MESSAGE, keyMissing = true, retryable = false,
            )
            error.reason == "ai_key_invalid" -> ScanOutcome.Failed(
                image, error.message.ifBlank { "가게의 AI 키가 맞지 않아요. 관리자에게 말해 주세요." }, keyMissing = true, retryable = false,
            )
            // Network errors ignore the server message and keep the default retryable, so the user
            // is told to retry.
            error.code == ServerErrorCode.NETWORK -> ScanOutcome.Failed(
                image, "인터넷 연결을 확인하고 다시 해 주세요.",
            )
            error.httpStatus == 403 -> ScanOutcome.Failed(
                image, error.message.ifBlank { "AI로 읽을 권한이 없어요." }, retryable = false,
            )
            else -> ScanOutcome.Failed(
                image, error.message.ifBlank { "AI로 읽지 못했어요. 다시 해 주세요." },
            )
        }
    }
}
