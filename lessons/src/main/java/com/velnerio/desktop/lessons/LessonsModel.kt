/*
 * Keeps the weekly lesson calendar in a `StateFlow` of `LessonsState`. `load` fetches the pro
 * list, fixes a pro and a week, then calls `loadWeek`. `choosePro`, `moveWeek` and `thisWeek` all
 * go through `showWeek`, which clears the shown week before reloading. Booking actions go through
 * `act`, which posts, records a message and reloads the week. Every server result is passed to
 * `checked`.
 */
package com.velnerio.desktop.lessons

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.desktop.ui.LoadState
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.LessonBlock
import com.velnerio.feature.lesson.ProInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.serialization.Serializable

/**
 * 레슨 주 달력. 프로 목록, 고른 프로의 한 주(서울 월요일~일요일) 예약·막은 시간,
 * 예약 확정·거절·취소·완료. 결과는 모두 [checked]로 넘긴다.
 */
class LessonsModel(
    private val client: ServerClient,
    private val checked: suspend (ServerResult<*>) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * The list envelope the lesson endpoints return. A missing `items` decodes as an empty list.
     */
    @Serializable
    private data class Items<T>(val items: List<T> = emptyList())

    private val _state = MutableStateFlow(LessonsState())
    val state: StateFlow<LessonsState> = _state.asStateFlow()

    /** 프로 목록을 받고(처음엔 이번 주로) 주를 다시 불러온다. */
    suspend fun load() {
        /**
         * Only the first load, while no pros are known, shows the loading state. Later reloads
         * keep the current screen, and their failures become a message instead.
         */
        if (_state.value.pros.isEmpty()) _state.update { it.copy(load = LoadState.Loading) }
        val r = client.get<Items<ProInfo>>("/lessons/pros")
        checked(r)
        when (r) {
            is ServerResult.Err -> {
                _state.update {
                    if (it.pros.isEmpty()) it.copy(load = LoadState.of(r.error))
                    else it.copy(message = r.error.message, messageIsError = true)
                }
                return
            }
            is ServerResult.Ok -> _state.update { s ->
                val pros = r.value.items
                s.copy(
                    load = LoadState.Ready,
                    pros = pros,
                    // 고른 프로가 목록에 남아 있으면 그대로, 아니면 첫 프로.
                    proId = s.proId?.takeIf { id -> pros.any { it.id == id } } ?: pros.firstOrNull()?.id,
                    weekStart = s.weekStart ?: weekStartOf(SeoulTime.date(now())),
                )
            }
        }
        loadWeek()
    }

    /** 고른 프로의 이번 주 예약과 막은 시간. 실패는 [LessonsState.weekError]로. */
    suspend fun loadWeek() {
        val s = _state.value
        val proId = s.proId ?: return
        val start = s.weekStart ?: return
        // Covers seven days. A week starting on 2024-01-01 asks from 2024-01-01 to 2024-01-07.
        val range = mapOf("proId" to proId, "from" to start.toString(), "to" to SeoulTime.plusDays(start, 6).toString())
        val bookings = client.get<Items<Booking>>("/lessons/bookings", mapOf("role" to "pro") + range)
        checked(bookings)
        // Blocks are fetched only when bookings succeed, so a failed bookings call leaves `blocks`
        // null.
        val blocks = if (bookings is ServerResult.Ok) client.get<Items<LessonBlock>>("/lessons/blocks", range) else null
        blocks?.let { checked(it) }
        // 기다리는 사이 다른 프로나 다른 주로 옮겼으면 이 답은 버린다.
        if (_state.value.proId != proId || _state.value.weekStart != start) return
        _state.update {
            when {
                // A bookings error wins over a blocks error. Only `weekError` is set, and the
                // lists already held stay as they were.
                bookings is ServerResult.Err -> it.copy(weekError = bookings.error.message)
                blocks is ServerResult.Err -> it.copy(weekError = blocks.error.message)
                else -> it.copy(
                    bookings = (bookings as ServerResult.Ok).value.items,
                    blocks = (blocks as ServerResult.Ok).value.items,
                    weekError = null,
                )
            }
        }
    }

    suspend fun choosePro(id: String) = showWeek(id, _state.value.weekStart)

    /** [weeks]주 앞(음수면 뒤)으로. */
    suspend fun moveWeek(weeks: Int) =
        showWeek(_state.value.proId, _state.value.weekStart?.let { SeoulTime.plusDays(it, 7 * weeks) })

    suspend fun thisWeek() = showWeek(_state.value.proId, weekStartOf(SeoulTime.date(now())))

    private suspend fun showWeek(proId: String?, weekStart: LocalDate?) {
        // Clears the old week before the fetch, so stale bookings are not shown under the new pro
        // or week.
        _state.update { it.copy(proId = proId, weekStart = weekStart, bookings = emptyList(), blocks = emptyList(), weekError = null) }
        loadWeek()
    }

    /** 확정은 묻지 않고 바로. */
    suspend fun accept(b: Booking) = act(b, "accept", "예약을 확정했어요.")

    /** 거절·취소·완료는 [BookingAsk]로 물은 뒤에. */
    internal suspend fun confirm(ask: BookingAsk) = when (ask) {
        is BookingAsk.Decline -> act(ask.booking, "decline", "예약을 거절했어요.")
        is BookingAsk.Cancel -> act(ask.booking, "cancel", "예약을 취소했어요.")
        is BookingAsk.Complete -> act(ask.booking, "complete", "레슨을 완료로 바꿨어요.")
    }

    private suspend fun act(b: Booking, action: String, done: String) {
        // While an action runs, further actions are dropped rather than queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, message = null) }
        // The POST carries no body; the empty lambda decodes nothing from the answer.
        val r = client.request("POST", "/lessons/bookings/${b.id}/$action") { }
        checked(r)
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(busy = false, message = done, messageIsError = false)
                is ServerResult.Err -> it.copy(busy = false, message = r.error.message, messageIsError = true)
            }
        }
        // Reloads after both success and failure, so the shown week reflects the server either
        // way.
        loadWeek()
    }

    companion object {
        /** [day]가 든 주의 월요일. */
        fun weekStartOf(day: LocalDate): LocalDate = SeoulTime.plusDays(day, 1 - day.dayOfWeek.isoDayNumber)
    }
}
