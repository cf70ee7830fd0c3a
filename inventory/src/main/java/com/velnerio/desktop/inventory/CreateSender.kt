package com.velnerio.desktop.inventory

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.decodeServerBody
import com.velnerio.core.server.serverClientJson
import com.velnerio.feature.inventory.server.RecordWriteResponse
import com.velnerio.feature.inventory.server.RecordsCreateBody
import com.velnerio.feature.inventory.server.WireRecordCreate

// createRecords 묶음 전송 — 사진(photoId)별로 모아 최대 8건씩 한 요청으로 보낸다.
//   네트워크 오류면 조기 중단하고, 여러 건 묶음이 409 면 1건씩 다시 보내 결과를 건별로 귀속한다.
class CreateSender(
    private val client: ServerClient,
    // 요청마다 응답 결과를 넘겨받는 점검 훅.
    private val checked: suspend (ServerResult<*>) -> Unit,
) {

    sealed interface Result {
        // 저장 성공 — 서버 응답을 그대로 담는다.
        data class Saved(val answer: RecordWriteResponse) : Result
        // 저장 실패 — 사용자에게 보일 메시지.
        data class Failed(val message: String) : Result
    }

    // onAnswer: 성공한 요청의 응답.
    // onEach: 건(rec.id) 단위 결과 꼬리.
    // 반환값: 루프 조기 중단 시 그 error(네트워크), 끝까지 돌면 null.
    suspend fun send(
        records: List<WireRecordCreate>,
        onAnswer: (RecordWriteResponse) -> Unit,
        onEach: (recordId: String, Result) -> Unit,
    ): ServerError? {
        for (group in groups(records)) {
            when (val r = post(group)) {
                is ServerResult.Ok -> {
                    onAnswer(r.value)
                    // Every record in a successful group receives the same shared response.
                    group.forEach { onEach(it.id, Result.Saved(r.value)) }
                }
                is ServerResult.Err -> when {
                    // 네트워크 오류면 남은 묶음을 보내지 않고 조기 중단.
                    r.error.code == ServerErrorCode.NETWORK -> return r.error
                    // 409 는 묶음 전체를 거부하므로, 건마다 1건 요청으로 다시 보내 결과를 그 행에 귀속한다.
                    group.size > 1 && r.error.code == ServerErrorCode.CONFLICT ->
                        group.forEach {
                            // Each record is resent alone, so the result of every retry belongs to
                            // exactly that record.
                            when (val one = post(listOf(it))) {
                                is ServerResult.Ok -> {
                                    onAnswer(one.value)
                                    onEach(it.id, Result.Saved(one.value))
                                }
                                is ServerResult.Err -> {
                                    // 재전송 중 네트워크 오류도 건별 실패로 삼키지 않고 조기 중단.
                                    if (one.error.code == ServerErrorCode.NETWORK) return one.error
                                    // A single-record conflict is not retried further; it becomes
                                    // that record's failure.
                                    onEach(it.id, Result.Failed(messageOf(one.error)))
                                }
                            }
                        }
                    // 그 외 오류는 묶음의 모든 건에 실패로 전달 — 조용히 삼키지 않는다.
                    else -> group.forEach { onEach(it.id, Result.Failed(messageOf(r.error))) }
                }
            }
        }
        // Null means every group was sent; records already reported through onEach stay reported
        // even if a later group stops the loop.
        return null
    }

    private suspend fun post(group: List<WireRecordCreate>): ServerResult<RecordWriteResponse> {
        val r = client.request(
            method = "POST",
            path = "/inventory/records",
            body = serverClientJson.encodeToString(RecordsCreateBody.serializer(), RecordsCreateBody(group)),
            decode = { decodeServerBody<RecordWriteResponse>(it) },
        )
        // The hook runs for every request, including each single-record retry, before the result
        // is used.
        checked(r)
        return r
    }

    companion object {
        const val MAX_PER_REQUEST = 8   // 한 요청에 담는 최대 건수.

        fun groups(records: List<WireRecordCreate>): List<List<WireRecordCreate>> {
            // 사진 없는 건은 '#'+id 키로 저마다 따로 모은다.
            val byPhoto = LinkedHashMap<String, MutableList<WireRecordCreate>>()
            // Records without a photo get a unique "#id" key, so each forms its own single-record
            // group; LinkedHashMap keeps the first-seen photo order.
            for (r in records) byPhoto.getOrPut(r.photoId ?: "#${r.id}") { mutableListOf() }.add(r)
            val out = mutableListOf<MutableList<WireRecordCreate>>()
            // Eleven records on one photo give parts of 8 and 3; only the 8 keep photoId, the 3
            // are sent with photoId cleared.
            for (same in byPhoto.values) {
                // 같은 사진의 첫 묶음만 photoId 를 유지하고, 2번째 묶음부터는 photoId 를 비운다.
                same.chunked(MAX_PER_REQUEST).forEachIndexed { i, part ->
                    val p = if (i == 0) part else part.map { it.copy(photoId = null) }
                    // 앞 묶음에 자리가 남으면 이어 담는다.
                    val last = out.lastOrNull()
                    // Groups pack greedily across photos: with sizes 3 then 5 they share one
                    // request of 8, but 3 then 6 become two requests. Only the last open group is
                    // ever filled.
                    if (last != null && last.size + p.size <= MAX_PER_REQUEST) {
                        last.addAll(p)
                    } else {
                        out.add(p.toMutableList())
                    }
                }
            }
            return out
        }

        /**
         * Only the "id_reused" reason gets a fixed message; every other error shows the server's
         * own message.
         */
        fun messageOf(error: ServerError): String =
            if (error.reason == "id_reused") "같은 기록이 휴지통에 있어요. 휴지통에서 되살려 주세요." else error.message
    }
}
