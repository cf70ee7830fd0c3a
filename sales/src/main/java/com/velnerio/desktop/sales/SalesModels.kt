package com.velnerio.desktop.sales

import com.velnerio.core.server.ByteArrayDownloadSink
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get

import java.time.ZoneId

/** 한국 표준시(KST). */
val KST: ZoneId = ZoneId.of("Asia/Seoul")

/** 서버 페이징 목록을 모두 모은다 — `limit=500` + `cursor`를 따라가며 `next`가 null이면 종료.
 *  `maxPages`로 상한을 둬 커서가 끝나지 않아도 무한 루프를 돌지 않게 한다(100쪽 = 5만 건).
 *  어느 쪽에서든 실패하면 그 에러 그대로. */
suspend inline fun <reified P> ServerClient.readAll(
    path: String,
    query: Map<String, String?>,
    next: (P) -> String?,
    maxPages: Int = 100,
): ServerResult<List<P>> {
    val out = mutableListOf<P>()
    var cursor: String? = null
    repeat(maxPages) {
        // Each request adds limit=500 and the current cursor to the caller's query; the first
        // request sends a null cursor.
        when (val r = get<P>(path, query + mapOf("limit" to "500", "cursor" to cursor))) {
            is ServerResult.Ok -> {
                out.add(r.value)
                // A null cursor from next ends paging and returns every page collected so far,
                // including this one.
                cursor = next(r.value) ?: return ServerResult.Ok(out)
            }
            is ServerResult.Err -> return r
        }
    }
    // Reached only when maxPages pages all had a next cursor; the result is then truncated without
    // any error.
    return ServerResult.Ok(out)
}

/** 스캔 이미지를 받는다 — `clean` 변형을 우선 쓰고, 그 변형이 404이면 원본(`original`)으로
 *  한 단계 폴백한다. 원본도 실패하면 그 에러를 돌려준다. */
suspend fun downloadScan(client: ServerClient, photoId: String): ServerResult<ByteArray> {
    for (variant in listOf("clean", "original")) {
        val sink = ByteArrayDownloadSink()
        when (val r = client.download("/media/$photoId", mapOf("variant" to variant), sink)) {
            is ServerResult.Ok -> return ServerResult.Ok(sink.getBytes())
            is ServerResult.Err ->
                if (r.error.httpStatus == 404 && variant != "original") continue else return r
        }
    }
    // Only reachable if the variant list were empty, since the loop always returns on the original
    // variant.
    return ServerResult.Err(
        ServerError(
            ServerErrorCode.NOT_FOUND,
            "스캔을 찾을 수 없어요.",
        ),
    )
}
