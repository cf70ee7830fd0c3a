package com.velnerio.desktop.sales

import kotlinx.serialization.Serializable

/** 서버의 회원 한 명(`/members`). level: beginner·intro·intermediate·advanced. */
@Serializable
data class DeskMember(
    val id: String,
    val name: String = "",
    val phone: String = "",
    val mainPro: ProRef? = null,
    val level: String? = null,
    val contractCount: Int = 0,
    val lastLessonDate: String? = null,
    val nextBookingAt: Long? = null,
    val linked: Boolean = false,
    val notes: String = "",
)
