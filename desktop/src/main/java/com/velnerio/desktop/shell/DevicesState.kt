package com.velnerio.desktop.shell

import com.velnerio.core.server.model.LoginDevice

/** 로그인 기기 목록의 로드·해제 상태. */
data class DevicesState(
    val loading: Boolean = false,
    val devices: List<LoginDevice>? = null,
    val error: String? = null,
    val busyId: String? = null,
)
