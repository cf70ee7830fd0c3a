package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 재고 카테고리 한 개: 코드는 고정, 이름·설명·순서를 바꾼다. */
@Serializable
data class CategoryItem(
    val code: String,
    val label: String = "",
    val description: String = "",
    val sortOrder: Int = 0,
)
