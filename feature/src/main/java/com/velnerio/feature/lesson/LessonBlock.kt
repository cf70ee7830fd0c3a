package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/** 프로가 예약을 받지 않게 막아 둔 시간. 시각은 epoch ms. */
@Serializable
data class LessonBlock(
    val startAt: Long,
    val endAt: Long = startAt,
    val note: String = "",
)
