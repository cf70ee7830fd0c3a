/*
 * Builds a member detail in three dependent server steps: the member record, the member's
 * contracts (paged), then the main pro's lesson schedule filtered to this member. Only a failed
 * member fetch fills the second element of the returned pair. Contract and lesson failures come
 * back inside MemberDetail as error strings. Error results are handed to `checked` before they are
 * turned into messages.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import java.time.LocalDate

/**
 * 회원상세 로드.
 *
 * - 회원은 1행 — 실패하면 서버 오류 메시지를 그대로 돌려준다.
 * - 계약은 `/contracts` 를 회원ID 조건으로 최대 10페이지까지 이어 받아 정렬한다.
 * - 레슨은 담당 프로 일정(role=pro, 오늘-30일 ~ 오늘+31일)을 받아 회원ID 로 거르고
 *   최신순 정렬. 403(레슨 열람 권한 없음)·오류는 회원·계약을 살린 채 부분 오류로 내린다.
 */
class MemberDetailLoader(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
) {
    suspend fun load(
        id: String,
        canReadContracts: Boolean,
        canReadLessons: Boolean,
        today: LocalDate = LocalDate.now(KST),
    ): Pair<MemberDetail?, String?> {
        val memberOut = client.get<MemberEnvelope>("/members/$id")
        // `checked` receives the member result whether it is Ok or Err, before the early return.
        checked(memberOut)
        if (memberOut is ServerResult.Err) return null to memberOut.error.message
        val member = (memberOut as ServerResult.Ok).value.member

        val (contracts, contractsError) = if (canReadContracts) {
            val all = mutableListOf<DeskContract>()
            var cursor: String? = null
            var firstErr: ServerResult.Err? = null
            // The loop is capped at 10 pages of 500 items, so at most 5000 contracts are
            // collected.
            for (page in 0 until 10) {
                val out = client.get<ContractPage>(
                    "/contracts",
                    mapOf("memberId" to id, "limit" to "500", "cursor" to cursor),
                )
                // An error on any page discards the pages already gathered, so contracts becomes
                // null and contractsError holds the message.
                if (out is ServerResult.Err) {
                    firstErr = out
                    break
                }
                val body = (out as ServerResult.Ok).value
                all += body.items
                // The first request sends a null cursor, and a missing `next` ends paging.
                cursor = body.next ?: break
            }
            if (firstErr != null) {
                checked(firstErr)
                null to firstErr.error.message
            } else {
                ContractsModel.sortContracts(all) to null
            }
        } else {
            null to null
        }

        // The missing-pro check runs before the permission check, so a member without a pro gets
        // that note even when lessons are unreadable.
        val mainPro = member.mainPro
            ?: return MemberDetail(member, contracts, contractsError, null, "담당 프로가 없어요.") to null
        if (!canReadLessons) {
            return MemberDetail(member, contracts, contractsError, null, "레슨을 볼 권한이 없어요.") to null
        }
        // The window runs from 30 days before today to 31 days after, sent as ISO dates.
        val lessonOut = client.get<BookingList>(
            "/lessons/bookings",
            mapOf(
                "role" to "pro",
                "proId" to mainPro.id,
                "from" to today.minusDays(30).toString(),
                "to" to today.plusDays(31).toString(),
            ),
        )
        return if (lessonOut is ServerResult.Ok) {
            // The pro's whole schedule is fetched and narrowed to this member on the client.
            val lessons = lessonOut.value.items
                .filter { it.memberId == id }
                .sortedByDescending { it.startAt }
            MemberDetail(member, contracts, contractsError, lessons, null) to null
        } else {
            checked(lessonOut as ServerResult.Err)
            // A 403 is replaced with a fixed message, while other errors keep the server's
            // message.
            val note = if (lessonOut.error.httpStatus == 403) {
                "이 프로의 레슨을 볼 권한이 없어요."
            } else {
                lessonOut.error.message
            }
            MemberDetail(member, contracts, contractsError, null, note) to null
        }
    }
}
