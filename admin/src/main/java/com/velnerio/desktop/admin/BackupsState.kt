package com.velnerio.desktop.admin

import com.velnerio.desktop.ui.LoadState

/** 백업 화면 상태: 목록, 지금 백업 중인지, 한 줄 안내. */
data class BackupsState(
    val load: LoadState = LoadState.Loading,
    val items: List<BackupItem> = emptyList(),
    val running: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
)
