package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * 레슨 예약 한 건. 회원이 앱에서 신청하고 프로(또는 가게)가 확정·거절·취소·완료한다.
 * status: requested, confirmed, done, cancelled, declined, expired, no_show. 시각은 epoch ms.
 */
@Serializable
data class Booking(
    val id: String,
    val memberName: String = "",
    val startAt: Long,
    val endAt: Long = startAt,
    val status: String,
)
