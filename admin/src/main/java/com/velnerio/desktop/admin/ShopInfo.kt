package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/**
 * 가게 정보 직렬화 모델.
 */
@Serializable
data class ShopInfo(
    val version: Int = 0,
    val name: String = "",
    val phone: String = "",
    val address: String = "",
)
