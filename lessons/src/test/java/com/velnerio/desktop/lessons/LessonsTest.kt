/*
 * Tests LessonsModel against the StandIn server, seeding bookings and blocks through /stub
 * endpoints and pinning the model clock through its now parameter. The tests cover the default
 * pro, the order of bookings within a day and the pending count. They also cover switching pros
 * and weeks, each booking action with its message and audit entry, an action on a booking the
 * server no longer accepts, and a Seoul week that starts while UTC still shows Sunday.
 */
package com.velnerio.desktop.lessons

import com.velnerio.core.server.ServerResult
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.desktop.ui.LoadState
import com.velnerio.testing.StandIn
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Phone-app input through the stand-in's /stub endpoints; returns the new record. */
internal fun StandIn.Signed.seed(path: String, body: String): JsonObject = runBlocking {
    // Posts the body and parses the answer as a JSON object, taking the record to be the first
    // value of that object. A failed request makes the cast to Ok throw, which fails the calling
    // test. ChatViewTest uses this helper too.
    val r = client.request("POST", path, body = body) { Json.parseToJsonElement(it).jsonObject }
    (r as ServerResult.Ok).value.values.first().jsonObject
}

class LessonsTest {
    /**
     * Seeds a booking and returns its id. Without a status argument the booking is requested, so
     * it counts as pending.
     */
    private fun StandIn.Signed.book(proId: String, member: String, startAt: Long, status: String = "requested") =
        seed("/stub/lessons/bookings", """{"proId":"$proId","memberName":"$member","startAt":$startAt,"status":"$status"}""")["id"]!!.jsonPrimitive.content

    @Test
    fun `the week of the chosen pro loads and moves`(): Unit = StandIn().use { s ->
        val kim = s.addAccount("pro1", "pass-word-1", listOf("pro"), name = "김프로")
        val lee = s.addAccount("pro2", "pass-word-1", listOf("pro"), name = "이프로")
        val a = s.signIn()
        // One minute in the past, and used as the model's clock, so the loaded week is the week of
        // t0.
        val t0 = System.currentTimeMillis() - 60_000
        val late = a.book(kim.id, "장보고", t0 + 2_000, "confirmed")
        // Added after the later booking yet expected first below, because bookingsOn orders a
        // day's bookings by start time.
        val early = a.book(kim.id, "홍길동", t0)
        a.book(lee.id, "임꺽정", t0)
        a.seed("/stub/lessons/blocks", """{"proId":"${kim.id}","startAt":$t0,"note":"점심"}""")
        val model = LessonsModel(a.client, {}, now = { t0 })
        runBlocking { model.load() }
        var st = model.state.value
        assertEquals(LoadState.Ready, st.load)
        assertEquals(listOf("김프로", "이프로"), st.pros.map { it.name })
        // The first pro in the list is chosen without any call to choosePro.
        assertEquals(kim.id, st.proId)
        assertEquals(LessonsModel.weekStartOf(SeoulTime.date(t0)), st.weekStart)
        assertEquals(listOf(early, late), st.bookingsOn(SeoulTime.date(t0)).map { it.id })
        assertEquals(listOf("점심"), st.blocksOn(SeoulTime.date(t0)).map { it.note })
        // Only the requested booking of the chosen pro counts; neither the confirmed booking nor
        // the other pro's booking does.
        assertEquals(1, st.pendingCount)

        runBlocking { model.choosePro(lee.id) }
        assertEquals(listOf("임꺽정"), model.state.value.bookings.map { it.memberName })
        // The following week holds no bookings, and thisWeek then returns to the week of the
        // pinned clock.
        runBlocking { model.moveWeek(1) }
        st = model.state.value
        assertEquals(SeoulTime.plusDays(LessonsModel.weekStartOf(SeoulTime.date(t0)), 7), st.weekStart)
        assertTrue(st.bookings.isEmpty())
        runBlocking { model.thisWeek() }
        assertEquals(1, model.state.value.bookings.size)
    }

    @Test
    fun `each booking action answers, is audited and reloads the week`(): Unit = StandIn().use { s ->
        val pro = s.addAccount("pro1", "pass-word-1", listOf("pro"))
        val a = s.signIn()
        val t0 = System.currentTimeMillis() - 60_000
        val ids = listOf(a.book(pro.id, "A", t0), a.book(pro.id, "B", t0 + 1), a.book(pro.id, "C", t0 + 2, "confirmed"))
        val checked = mutableListOf<ServerResult<*>>()
        // Collects every result the model hands to its checker, to show that a failed call still
        // reaches it.
        val model = LessonsModel(a.client, { checked += it }, now = { t0 })
        runBlocking { model.load() }
        val (first, second, third) = ids.map { id -> model.state.value.bookings.single { it.id == id } }
        fun status(id: String) = model.state.value.bookings.single { it.id == id }.status

        // Accepting moves a requested booking to confirmed and sets a non-error message.
        runBlocking { model.accept(first) }
        assertEquals("예약을 확정했어요.", model.state.value.message)
        assertFalse(model.state.value.messageIsError)
        assertEquals("confirmed", status(first.id))
        runBlocking {
            model.confirm(BookingAsk.Decline(second))
            model.confirm(BookingAsk.Complete(third))
            model.confirm(BookingAsk.Cancel(first))
        }
        // Statuses follow the order of ids. The accepted booking was later cancelled, the second
        // one declined and the confirmed one completed.
        assertEquals(listOf("cancelled", "declined", "done"), ids.map(::status))
        assertEquals("예약을 취소했어요.", model.state.value.message)
        // Seeding records lesson.request entries, so filtering them out leaves one entry per
        // action, in call order.
        assertEquals(
            listOf("lesson.accept", "lesson.decline", "lesson.complete", "lesson.cancel"),
            s.store.audit.map { it.action }.filter { it != "lesson.request" },
        )

        // A booking shown before someone else declined it: the server's answer is shown as an error.
        runBlocking { model.accept(second) }
        // The second booking was declined earlier, so this accept fails. The model also clears
        // busy and passes the Err on to the checker.
        assertTrue(model.state.value.messageIsError)
        assertEquals("이미 처리된 예약이라 바꿀 수 없어요.", model.state.value.message)
        assertFalse(model.state.value.busy)
        assertTrue(checked.any { it is ServerResult.Err })
    }

    @Test
    fun `the week runs Monday to Sunday on Seoul dates`(): Unit = StandIn().use { s ->
        val pro = s.addAccount("pro1", "pass-word-1", listOf("pro"))
        val a = s.signIn()
        fun at(utc: String) = Instant.parse(utc).toEpochMilli()
        // Seoul is UTC+9, so in Seoul time these bookings fall at 23:50 on the Sunday before the
        // week, 23:30 on its closing Sunday, and 00:10 on the following Monday.
        a.book(pro.id, "지난주 일요일 23:50", at("2024-05-12T14:50:00Z"))
        a.book(pro.id, "이번 주 일요일 23:30", at("2024-05-19T14:30:00Z"))
        a.book(pro.id, "다음 주 월요일 00:10", at("2024-05-19T15:10:00Z"))
        // Monday 2024-05-13 00:30 in Seoul is still Sunday in UTC.
        val model = LessonsModel(a.client, {}, now = { at("2024-05-12T15:30:00Z") })
        runBlocking { model.load() }
        val st = model.state.value
        // The week starts on the Seoul Monday even though the clock's UTC date is still Sunday,
        // and it ends on Sunday. Only the booking inside the week loads, and it lands on that
        // Sunday.
        assertEquals(LocalDate(2024, 5, 13), st.weekStart)
        assertEquals(LocalDate(2024, 5, 19), st.days.last())
        assertEquals(listOf("이번 주 일요일 23:30"), st.bookings.map { it.memberName })
        assertEquals(st.bookings, st.bookingsOn(LocalDate(2024, 5, 19)))
    }
}
