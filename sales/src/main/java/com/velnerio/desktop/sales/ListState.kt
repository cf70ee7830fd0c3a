package com.velnerio.desktop.sales

import com.velnerio.desktop.ui.LoadState

/** 목록 화면 상태: 첫 로드 상태, 받은 행, 다시 받기 실패 문구. */
data class ListState<T>(
    val load: LoadState = LoadState.Loading,
    val items: List<T> = emptyList(),
    val refreshError: String? = null,
)
