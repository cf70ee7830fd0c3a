package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 연결 확인에서 이름·번호가 맞은 회원 기록 쪽. */
@Serializable
data class ReviewMember(
    val id: String? = null,
    val name: String = "",
    val phone: String? = null,
    val contractCount: Int = 0,
    val mainPro: ProRef? = null,
)
