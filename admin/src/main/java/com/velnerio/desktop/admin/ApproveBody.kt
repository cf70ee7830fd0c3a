package com.velnerio.desktop.admin

import kotlinx.serialization.Serializable

/** 역할 승인 본문. [overrides]가 있으면 기본 권한 위에 그 권한을 켜거나 끈다. */
@Serializable
data class ApproveBody(val overrides: Map<String, Boolean>? = null)
