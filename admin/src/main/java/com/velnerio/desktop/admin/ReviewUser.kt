package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 연결 확인에서 가입한 계정 쪽. */
@Serializable
data class ReviewUser(val id: String? = null, val name: String = "", val phone: String? = null)
