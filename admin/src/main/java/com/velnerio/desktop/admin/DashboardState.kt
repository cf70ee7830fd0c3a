package com.velnerio.desktop.admin

import com.velnerio.desktop.ui.LoadState

/**
 * 대시보드에 보여줄 관리자 개요 — 이번 달과 오늘 합계, 최근 감사 로그다.
 */
data class DashboardState(
    val load: LoadState = LoadState.Loading,
    /** 이번 달 [1일, 오늘] 누적. */
    val month: StatsOverview? = null,
    /** 오늘 하루. */
    val today: StatsOverview? = null,
    /** 최근 감사 로그. 운영 로그를 읽을 권한이 없으면 null. */
    val recent: List<AuditEntry>? = null,
    /** 마지막으로 받은 시각. 0이면 아직 받은 적이 없다는 뜻. */
    val loadedAt: Long = 0,
)
