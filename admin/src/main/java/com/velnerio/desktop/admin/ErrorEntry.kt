package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 서버 오류 기록 한 줄. */
@Serializable
data class ErrorEntry(
    val id: Long = 0,
    val createdAt: Long = 0,
    val route: String = "",
    val status: Int = 0,
    val message: String? = null,
)
