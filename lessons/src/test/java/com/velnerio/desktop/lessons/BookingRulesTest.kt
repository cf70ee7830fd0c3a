/*
 * Checks the status rules of BookingActions against every status string in the list, and the week
 * start from LessonsModel.weekStartOf, without any server.
 */
package com.velnerio.desktop.lessons

import com.velnerio.feature.lesson.Booking
import kotlinx.datetime.LocalDate
import org.junit.Test
import kotlin.test.assertEquals

class BookingRulesTest {
    private val statuses = listOf("requested", "confirmed", "done", "cancelled", "declined", "expired", "no_show")
    private fun booking(status: String, startAt: Long = 1_000) = Booking(id = "b", startAt = startAt, status = status)
    /**
     * Returns, in list order, the statuses for which a booking with the default start passes the
     * rule.
     */
    private fun allowed(rule: (Booking) -> Boolean) = statuses.filter { rule(booking(it)) }

    @Test
    fun `only requested can be accepted or declined, requested and confirmed can be cancelled`() {
        assertEquals(listOf("requested"), allowed(BookingActions::canAccept))
        assertEquals(listOf("requested"), allowed(BookingActions::canDecline))
        assertEquals(listOf("requested", "confirmed"), allowed(BookingActions::canCancel))
    }

    @Test
    fun `only a confirmed booking whose start has come can be completed`() {
        // Start and now are both 1,000, so a start equal to now already counts as having come; a
        // start one millisecond later does not.
        assertEquals(listOf("confirmed"), statuses.filter { BookingActions.canComplete(booking(it), now = 1_000) })
        assertEquals(false, BookingActions.canComplete(booking("confirmed", startAt = 1_001), now = 1_000))
    }

    @Test
    fun `a week starts on the Seoul Monday`() {
        val monday = LocalDate(2024, 5, 13)
        // The Monday itself, a mid-week day and the Sunday of that week all map to that Monday,
        // while the next Monday starts a new week.
        listOf(13, 16, 19).forEach { assertEquals(monday, LessonsModel.weekStartOf(LocalDate(2024, 5, it))) }
        assertEquals(LocalDate(2024, 5, 20), LessonsModel.weekStartOf(LocalDate(2024, 5, 20)))
    }
}
