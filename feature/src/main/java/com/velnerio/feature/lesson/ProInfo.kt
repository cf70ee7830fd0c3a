package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/** 레슨 일정을 가진 프로. [id]는 프로의 사용자 id. */
@Serializable
data class ProInfo(val id: String, val name: String = "")
