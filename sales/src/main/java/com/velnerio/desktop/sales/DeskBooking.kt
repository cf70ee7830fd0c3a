package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

/** 회원 상세에 보이는 레슨 예약(`/lessons/bookings`). */
@Serializable
data class DeskBooking(
    val id: String = "",
    val memberId: String? = null,
    val proName: String = "",
    val startAt: Long = 0,
    val status: String = "",
)
