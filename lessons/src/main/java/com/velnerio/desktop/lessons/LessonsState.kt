package com.velnerio.desktop.lessons

import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.desktop.ui.LoadState
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.LessonBlock
import com.velnerio.feature.lesson.ProInfo
import kotlinx.datetime.LocalDate

/**
 * Screen state for the weekly lessons view. With no weekStart set, days stays empty and so does
 * the rendered week.
 */
data class LessonsState(
    val load: LoadState = LoadState.Loading,
    val pros: List<ProInfo> = emptyList(),
    val proId: String? = null,
    val weekStart: LocalDate? = null,                  // first day of the visible week
    val bookings: List<Booking> = emptyList(),
    val blocks: List<LessonBlock> = emptyList(),
    val weekError: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
) {
    /** The seven Seoul days starting at [weekStart], or empty when no week is set. */
    val days: List<LocalDate>
        get() = weekStart?.let { start -> (0..6).map { SeoulTime.plusDays(start, it) } } ?: emptyList()

    /**
     * Keeps only bookings whose start falls on the given Seoul calendar date, so a booking
     * starting just after midnight in Seoul lands on that day even when the UTC date differs. The
     * result is ordered by start time.
     */
    fun bookingsOn(day: LocalDate): List<Booking> =
        bookings.filter { SeoulTime.date(it.startAt) == day }.sortedBy { it.startAt }

    /**
     * Same Seoul-date match and start ordering as bookingsOn, applied to blocks.
     */
    fun blocksOn(day: LocalDate): List<LessonBlock> =
        blocks.filter { SeoulTime.date(it.startAt) == day }.sortedBy { it.startAt }

    /** Number of bookings still in the "requested" status. */
    val pendingCount: Int
        get() = bookings.count { it.status == "requested" }
}
