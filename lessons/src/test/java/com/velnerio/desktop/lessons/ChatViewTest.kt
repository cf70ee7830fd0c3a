/*
 * Drives ChatViewModel against the StandIn server, seeding rooms and messages through its /stub
 * endpoints. The tests cover the order of rooms and the ask-then-open step. They also cover paging
 * through messages fifty at a time, the read access record, closing a room, and how a failed load
 * is shown with or without rooms already on screen.
 */
package com.velnerio.desktop.lessons

import com.velnerio.desktop.ui.LoadState
import com.velnerio.testing.StandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChatViewTest {
    /** A room of [member] with [count] messages, the last at [lastAt]; returns its id. */
    private fun StandIn.Signed.room(member: String, count: Int, lastAt: Long): String {
        val id = seed("/stub/chat/rooms", """{"memberName":"$member","proName":"김프로"}""")["id"]!!.jsonPrimitive.content
        // Message createdAt values run from lastAt − count + 1 up to lastAt, and each text is its
        // index. With 120 messages and lastAt 1,000,000, they span 999,881 to 1,000,000.
        for (i in 1..count) seed("/stub/chat/rooms/$id/messages", """{"senderName":"$member","text":"$i","createdAt":${lastAt - count + i}}""")
        return id
    }

    @Test
    fun `rooms newest first, a room opens after asking, older pages load, close goes back`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val old = a.room("홍길동", 120, lastAt = 1_000_000)
        val new = a.room("임꺽정", 1, lastAt = 2_000_000)
        val model = ChatViewModel(a.client) {}
        runBlocking { model.load() }
        // The room whose last message is newer comes first.
        assertEquals(listOf(new, old), model.state.value.rooms.map { it.id })

        val room = model.state.value.rooms[1]
        // askOpen only records the room to open, and cancelOpen drops it before any room id is
        // set.
        model.askOpen(room)
        assertEquals(room, model.state.value.openRoom)
        model.cancelOpen()
        assertNull(model.state.value.openRoom)
        assertNull(model.state.value.roomId)

        runBlocking { model.open(room) }
        var st = model.state.value
        assertEquals(old, st.roomId)
        // Opening loads the newest fifty messages, seq 71 to 120, and leaves more to fetch. The
        // read access is logged with a count of 50.
        assertEquals((71L..120L).toList(), st.messages.map { it.seq })
        assertTrue(st.hasMore)
        val read = s.store.access.last()
        assertEquals(Triple("chat.read", "홍길동", 50), Triple(read.action, read.memberName, read.count))

        // The two older pages bring seq 21 to 70 and then 1 to 20. The second page is short, which
        // ends paging.
        runBlocking { model.older(); model.older() }
        st = model.state.value
        assertEquals((1L..120L).toList(), st.messages.map { it.seq })
        assertFalse(st.hasMore)
        model.close()
        assertNull(model.state.value.roomId)
        assertTrue(model.state.value.messages.isEmpty())
    }

    @Test
    fun `a full last page keeps paging open until an empty page`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        a.room("홍길동", 100, lastAt = 1_000_000)
        val model = ChatViewModel(a.client) {}
        // With 100 messages, the opening page and one older page are both full, so hasMore stays
        // true until a further call gets nothing back.
        runBlocking { model.load(); model.open(model.state.value.rooms.single()); model.older() }
        assertEquals((1L..100L).toList(), model.state.value.messages.map { it.seq })
        assertTrue(model.state.value.hasMore)
        runBlocking { model.older() }
        assertEquals(100, model.state.value.messages.size)
        assertFalse(model.state.value.hasMore)
    }

    @Test
    fun `a load error replaces only an empty list`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        a.room("홍길동", 1, lastAt = 1_000_000)
        val shown = ChatViewModel(a.client) {}
        runBlocking { shown.load() }
        // After the server stops, the model already showing rooms keeps them and its Ready state
        // and only sets an error text. A fresh model instead fails with the offline flag set.
        s.server.stop()
        val fresh = ChatViewModel(a.client) {}
        runBlocking { shown.load(); fresh.load() }
        assertEquals(LoadState.Ready, shown.state.value.loadState)
        assertEquals(1, shown.state.value.rooms.size)
        assertTrue(shown.state.value.error!!.isNotBlank())
        assertIs<LoadState.Failed>(fresh.state.value.loadState)
        assertTrue((fresh.state.value.loadState as LoadState.Failed).offline)
    }
}
