package com.velnerio.desktop.admin

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import com.velnerio.desktop.ui.LoadState
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Only load writes the state, replacing it whole once the month result succeeds.
 */
class DashboardModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
    /** true일 때만 GET /admin/audit을 날린다. */
    private val canReadLogs: Boolean,
    /** "오늘"은 로컬 시각이 아니라 **한국 하루**다. */
    private val today: () -> LocalDate = { LocalDate.now(KST) },
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = _state.asStateFlow()

    /** 이미 받은 숫자가 있으면 카드를 Loading으로 비우지 않는다. */
    suspend fun load() {
        // The spinner shows only on the first load; a refresh keeps the previous numbers visible
        // while requests run.
        if (_state.value.month == null) _state.update { it.copy(load = LoadState.Loading) }
        val day = today()
        // Example: on the 17th, the month range is the 1st through the 17th, both ends inclusive.
        val firstOfMonth = day.withDayOfMonth(1)
        val monthResult = overview(firstOfMonth, day)
        // Every result, failed or not, goes through checked before the state is touched.
        checked(monthResult)
        if (monthResult is ServerResult.Err) {
            // 이미 그려둔 숫자는 지우지 않는다.
            _state.update { s -> if (s.month == null) s.copy(load = LoadState.of(monthResult.error)) else s }
            return
        }

        // 세 번째 호출은 권한이 없으면 아예 날리지 않는다.
        val todayResult = overview(day, day)
        checked(todayResult)
        // The audit request is sent only when canReadLogs is true; otherwise recentResult stays
        // null, which later makes recent null rather than an empty list.
        val recentResult = if (canReadLogs) client.get<AuditPage>("/admin/audit", mapOf("limit" to "10")) else null
        recentResult?.let { checked(it) }

        // 오늘이 실패해도 화면을 막지는 않는다.
        _state.value = DashboardState(
            load = LoadState.Ready,
            month = (monthResult as ServerResult.Ok).value,
            today = (todayResult as? ServerResult.Ok)?.value,
            // 권한이 있는데 받지 못했으면 빈 리스트, 권한이 없으면 null.
            recent = (recentResult as? ServerResult.Ok)?.value?.items ?: if (canReadLogs) emptyList() else null,
            loadedAt = now(),
        )
    }

    /** 기간 [from, to]의 통계 개요. */
    private suspend fun overview(from: LocalDate, to: LocalDate): ServerResult<StatsOverview> = client.get<StatsOverview>(
        "/stats/overview",
        mapOf("from" to from.toString(), "to" to to.toString()),
    )

    companion object {
        /** 한국 시간대. */
        val KST: ZoneId = ZoneId.of("Asia/Seoul")
    }
}
