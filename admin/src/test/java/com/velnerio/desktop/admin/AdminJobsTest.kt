package com.velnerio.desktop.admin

import androidx.compose.runtime.mutableStateOf
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.get
import com.velnerio.core.server.model.AiLimit
import com.velnerio.core.server.post
import com.velnerio.desktop.ui.LoadState
import com.velnerio.stub.server.Account
import com.velnerio.testing.StandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add
import org.junit.Test
import java.io.File
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Each job through the models as the Feature objects build them, against the stand-in server. */
class AdminJobsTest {
    /**
     * This checked callback does nothing, because each test asserts on results and model state
     * directly.
     */
    private val checked: suspend (ServerResult<*>) -> Unit = {}
    /**
     * Today is taken in DashboardModel.KST, so the dates written below fall in the month and day
     * the model counts.
     */
    private val today = LocalDate.now(DashboardModel.KST)

    /** A staff account that may use the PC program, signed in once (so it has a device). */
    private fun StandIn.staff(): Account = addAccount("staff1", "pass-word-1", listOf("member", "staff"), name = "직원").also {
        // pc.use lets this account use the PC program. The phone is what the link-review test
        // matches member records against.
        synchronized(store) { it.permOverrides = mapOf("pc.use" to true); it.phone = "01012345678" }
        // Signing in once gives the account the device the people tests look up.
        signIn("staff1", "pass-word-1")
    }

    /**
     * Writes a raw record straight into a store table, holding the store lock.
     */
    private fun StandIn.put(table: String, id: String, record: JsonObject) = synchronized(store) { store.table(table)[id] = record }

    /**
     * Posts to a /stub path and fails the test unless the reply is Ok.
     */
    private fun ServerClient.stub(path: String, body: Map<String, String>) =
        runBlocking { assertIs<ServerResult.Ok<JsonObject>>(post<JsonObject>(path, body)) }

    @Test
    fun `dashboard adds up this month's contracts, stock-in, pending requests and AI cost`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        s.staff()
        fun contract(id: String, phone: String, day: LocalDate, amount: Long, vararg methods: String) = s.put("contracts", id, buildJsonObject {
            put("id", id); put("name", "회원$phone"); put("phone", phone); put("amount", amount); put("contractDate", day.toString())
            putJsonArray("paymentMethods") { methods.forEach { add(it) } }; put("createdAt", 1L)
        })
        // c1 and c2 fall in this month. c0 is a year old, so it is left out of the totals but
        // makes 01033334444 a returning member.
        contract("c1", "01011112222", today, 300_000, "CARD")
        contract("c2", "01033334444", today, 500_000, "CASH", "CARD")
        contract("c0", "01033334444", today.minusYears(1), 100_000, "CASH")
        s.put("inventory", "r1", buildJsonObject { put("id", "r1"); put("date", today.toString()); put("category", "GRIP"); put("totalAmount", 50_000) })
        s.put("ai_usage", "u1", buildJsonObject { put("id", "u1"); put("at", System.currentTimeMillis()); put("feature", "assistant"); put("krw", 120.4) })
        a.client.stub("/stub/role-requests", mapOf("loginId" to "staff1", "role" to "pro"))

        val m = DashboardModel(a.client, checked, canReadLogs = a.user.has("logs.read"))
        runBlocking { m.load() }
        val month = m.state.value.month!!
        val c = month.contracts!!
        assertEquals(LoadState.Ready, m.state.value.load)
        // Example: 300,000 + 500,000 = 800,000 over two contracts. c2, paid by both CASH and CARD,
        // is counted as UNSPLIT.
        assertEquals(2 to 800_000L, c.count to c.amount)
        assertEquals(mapOf("CARD" to 300_000L, "UNSPLIT" to 500_000L), c.byMethod.associate { it.method to it.amount })
        // 01011112222 has no earlier contract and 01033334444 has c0, which gives one new member
        // and one returning.
        assertEquals(1 to 1, c.newMembers to c.returningMembers)
        assertEquals(listOf(CategoryStat("GRIP", 1, 50_000)), month.inventory!!.byCategory)
        // One role request was posted above, and no link reviews were made.
        assertEquals(PendingStats(roleRequests = 1, linkReviews = 0), month.pending)
        assertEquals(120.4, month.ai!!.monthCost)
        assertEquals(2, m.state.value.today!!.contracts!!.count)
        assertNotNull(m.state.value.recent)
    }

    @Test
    fun `people - load, devices, save only changes, version conflict, permission switch`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val staff = s.staff()
        val m = PeopleModel(a.client, checked, canVerifyLinks = a.user.has("member.verify"), myId = a.user.id)
        runBlocking {
            m.load()
            // The two users are the signed-in account and staff1.
            assertEquals(2, m.state.value.users.size)
            assertEquals(emptyList(), m.state.value.reviews)
            m.select(staff.id)
            assertEquals(1, m.state.value.devices!!.size)
            val u = m.state.value.selected!!
            // An unchanged draft still returns true and only sets the message.
            assertTrue(m.save(u, PersonDraft.of(u)))
            assertEquals("바뀐 것이 없어요.", m.state.value.message)
            // The name comes back trimmed and the roles come back sorted.
            assertTrue(m.save(u, PersonDraft.of(u).copy(name = " 직원 하나 ", roles = setOf("member", "staff", "pro"))))
            assertEquals("직원 하나", staff.name)
            assertEquals(listOf("member", "pro", "staff"), staff.roles)
            // The old copy is stale now: 409, and the list is loaded again.
            assertFalse(m.save(u, PersonDraft.of(u).copy(phone = "01099998888")))
            assertTrue(m.state.value.messageIsError)
            // The reload picked up the version made by the successful save, one above u's.
            assertEquals(u.version + 1, m.state.value.selected!!.version)

            val fresh = m.state.value.selected!!
            assertTrue(m.setPermission(fresh, "member.verify", true))
            // The new override is merged with pc.use. Setting it to false removes the key rather
            // than storing false.
            assertEquals(mapOf("pc.use" to true, "member.verify" to true), staff.permOverrides)
            assertTrue("member.verify" in m.state.value.selected!!.permissions)
            assertTrue(m.setPermission(m.state.value.selected!!, "member.verify", false))
            assertEquals(mapOf("pc.use" to true), staff.permOverrides)
        }
    }

    @Test
    fun `people - temp password, devices, log out all, suspend`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val staff = s.staff()
        val m = PeopleModel(a.client, checked, canVerifyLinks = true, myId = a.user.id)
        runBlocking {
            m.load()
            m.select(staff.id)
            // The signed-in account's own id is myId, so a temp password for it is refused.
            assertFalse(m.tempPassword(m.state.value.users.first { it.id == a.user.id }))
            tempPassword(m, PeopleConfirm.TempPassword(m.state.value.selected!!))
            val temp = m.state.value.tempPassword!!.value
            // A temp password signs in but forces a password change.
            assertTrue(s.signIn("staff1", temp).user.mustChangePassword)
            closeTempPasswordAction(m)()
            assertNull(m.state.value.tempPassword)

            m.loadDevices(staff.id)
            val device = m.state.value.devices!!.first { it.loggedIn }
            disconnectAction(m, PeopleConfirm.Disconnect(m.state.value.selected!!, device))
            assertFalse(m.state.value.devices!!.first { it.id == device.id }.loggedIn)

            // A second sign-in gives a live client, used below to show that log out all cuts it
            // off.
            val phone = s.signIn("staff1", temp)
            logoutAll(m, PeopleConfirm.LogoutAll(m.state.value.selected!!))
            assertTrue(m.state.value.devices!!.none { it.loggedIn })
            assertIs<ServerResult.Err>(phone.client.get<JsonObject>("/pros"))

            setSuspended(m, PeopleConfirm.Suspend(m.state.value.selected!!, true))
            assertTrue(m.state.value.selected!!.isSuspended)
            setSuspended(m, PeopleConfirm.Suspend(m.state.value.selected!!, false))
            // Lifting the suspension sets the stored status back to active.
            assertEquals("active", staff.status)
        }
    }

    @Test
    fun `people - role requests and link reviews`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val staff = s.staff()
        a.client.stub("/stub/role-requests", mapOf("loginId" to "staff1", "role" to "pro", "note" to "레슨도 해요"))
        a.client.stub("/stub/role-requests", mapOf("loginId" to "staff1", "role" to "admin"))
        s.put("members", "m1", buildJsonObject { put("id", "m1"); put("name", "직원"); put("phone", "010-1234-5678"); put("contractCount", 2) })
        // m1 shares staff1's name and has the phone with dashes; m2 shares only the name.
        s.put("members", "m2", buildJsonObject { put("id", "m2"); put("name", "직원"); put("phone", "01000000000") })
        a.client.stub("/stub/link-reviews", mapOf("userId" to staff.id, "memberId" to "m1"))
        a.client.stub("/stub/link-reviews", mapOf("userId" to staff.id, "memberId" to "m2"))
        val m = PeopleModel(a.client, checked, canVerifyLinks = true, myId = a.user.id)
        runBlocking {
            m.load()
            // Requests come back in the order posted: pro first, then admin.
            val (pro, admin) = m.state.value.requests
            assertEquals("레슨도 해요", pro.note)
            approveRequest(m, pro)
            assertTrue("pro" in staff.roles)
            rejectAction(m, PeopleConfirm.Reject(admin))
            assertTrue("admin" !in staff.roles && m.state.value.requests.isEmpty())
            // m1, whose phone differs from staff1's only by dashes, is expected to match on name
            // and phone; m2 matches on name only.
            assertEquals(listOf("name_phone", "name"), m.state.value.reviews!!.map { it.match })
            assertEquals(2, m.state.value.reviews!![0].member.contractCount)
            // After the approval, staff1 is the only pro.
            assertEquals(staff.id, m.state.value.pros.single().id)

            linkAction(m, PeopleConfirm.Link(m.state.value.reviews!![0]))
            // Linking m1 removes its review, leaving only m2's, which is then dismissed without
            // linking.
            dismissLink(m, m.state.value.reviews!!.single())
            assertEquals(emptyList(), m.state.value.reviews)
            assertEquals("true", s.store.table("members")["m1"]!!["linked"].toString())
            assertNull(s.store.table("members")["m2"]!!["linked"])
        }
    }

    @Test
    fun `AI - key, test, quality, limits, usage, delete`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val staff = s.staff()
        s.put("ai_usage", "u1", buildJsonObject { put("id", "u1"); put("at", System.currentTimeMillis()); put("userId", staff.id); put("name", "직원"); put("feature", "inventory_scan"); put("krw", 35.5) })
        val m = AiAdminModel(a.client, checked)
        runBlocking {
            m.loadModel()
            assertFalse(m.state.value.settings!!.key.configured)
            // The field is a state holder, so the test can see it cleared on success and left as
            // typed on failure.
            val field = mutableStateOf("sk bad")
            m.setKey(field.value, field)
            assertEquals("sk bad", field.value)
            assertTrue(m.state.value.messageIsError)
            // Surrounding spaces are trimmed before the key is stored.
            field.value = "  sk-test-12345678  "
            m.setKey(field.value, field)
            assertEquals("", field.value)
            assertEquals("sk-test-12345678", s.store.aiKey)
            assertTrue(m.state.value.settings!!.key.configured && m.state.value.settings!!.keyTest!!.ok)
            assertTrue(m.doTestKey())

            // Only assistant changes; scan keeps its default, normal.
            m.setAssistantQuality("best")
            assertEquals(AiQuality(scan = "normal", assistant = "best"), m.state.value.settings!!.quality)
            m.setScanQuality("accurate")
            assertEquals("accurate", m.state.value.settings!!.quality.scan)

            // A second limit of 0 is stored as null.
            m.setRoleLim("pro", 1000, 0)
            assertEquals(AiLimit(1000, null), m.state.value.settings!!.limits.roles["pro"])
            m.setUserLimit(staff.id, 500, 20_000)
            assertEquals(AiLimit(500, 20_000), m.state.value.settings!!.limits.users[staff.id])
            m.clearUserLimit(staff.id)
            assertTrue(m.state.value.settings!!.limits.users.isEmpty())

            m.applyPeriod(UsagePeriod.LAST_7)
            val u = m.state.value.usage!!
            assertEquals(35.5, u.totalKrw)
            // Two key tests ran, one from setKey and one from doTestKey. They add requests but
            // nothing to the 35.5 total.
            assertEquals(mapOf<String?, Long>("inventory_scan" to 1L, "key_test" to 2L), u.byFeature.associate { it.feature to it.requests })
            assertTrue(AiAdminModel.totalsAgree(u))

            m.doDeleteKey()
            assertFalse(m.state.value.settings!!.key.configured)
            assertNull(s.store.aiKey)
        }
    }

    @Test
    fun `logs - changes filter and paging, undo leaves personal fields, access and errors`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val staff = s.staff()
        val people = PeopleModel(a.client, checked, canVerifyLinks = true, myId = a.user.id)
        // With a page size of 1, the first load holds one change and moreLogs fetches the next.
        val logs = LogsModel(a.client, checked, pageSize = 1)
        runBlocking {
            people.load()
            val u = people.state.value.users.first { it.id == staff.id }
            people.save(u, PersonDraft.of(u).copy(name = "새 이름", roles = setOf("member", "pro")))
            AiAdminModel(a.client, checked).setScanQuality("best")

            logs.load()
            assertEquals(1, logs.state.value.changes.size)
            moreLogs(logs)
            // Newest first: the quality change came after the user update.
            assertEquals(listOf("ai.quality_set", "user.update"), logs.state.value.changes.map { it.action })
            setLogArea(logs, LogArea.PEOPLE, logs.state.value)
            val entry = logs.state.value.changes.single()
            assertEquals("역할 회원·프로 · 바뀐 칸: 이름", LogText.summary(entry))

            undoAuditEntry(logs, entry)
            // The roles went back, but the name stays because the log keeps no old value for it.
            assertEquals("되돌렸어요. 이름은(는) 예전 값을 남기지 않아서 그대로예요.", logs.state.value.message)
            assertEquals(listOf("member", "staff"), staff.roles)
            assertEquals("새 이름", staff.name)
            // The undo itself is a later change of the same person, so the entry cannot be undone twice.
            assertEquals("user.undo", logs.state.value.changes.single().action)
            undoAuditEntry(logs, entry)
            assertTrue(logs.state.value.messageIsError)

            setLogArea(logs, LogArea.ROLE, logs.state.value)
            assertEquals(emptyList(), logs.state.value.changes)
            clearLogFilter(logs)
            // staff1 made no changes, so filtering on it yields nothing.
            setLogActorId(logs, staff.id, logs.state.value)
            assertEquals(emptyList(), logs.state.value.changes)
            setLogActorId(logs, a.user.id, logs.state.value)
            assertEquals(a.user.id, logs.state.value.changes.single().actorId)

            s.put("members", "m1", buildJsonObject { put("id", "m1"); put("name", "새 이름") })
            a.client.stub("/stub/link-reviews", mapOf("userId" to staff.id, "memberId" to "m1"))
            people.load()
            setLogTab(logs, LogTab.ACCESS)
            assertEquals("member.list", logs.state.value.access.single().action)
            // The error is written straight into the store, holding its lock.
            synchronized(s.store) { s.store.logError("/api/v1/x", IllegalStateException("깨짐")) }
            setLogTab(logs, LogTab.ERRORS)
            assertEquals("깨짐", logs.state.value.errors.single().message)
        }
    }

    @Test
    fun `settings - categories, grip table with version, shop with version`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val m = SettingsModel(a.client, checked)
        val other = SettingsModel(a.client, checked)
        runBlocking {
            m.load()
            other.load()
            assertEquals(4, m.state.value.categories.size)
            assertTrue(m.state.value.grip!!.seeded)
            // The order is reversed, and the new first item's label is padded with spaces.
            val reordered = m.state.value.categories.reversed().mapIndexed { i, c -> if (i == 0) c.copy(label = " 기타 용품 ") else c }
            assertTrue(m.saveCategories(reordered))
            // sortOrder follows the new list position, and the label comes back trimmed.
            assertEquals(listOf(1, 2, 3, 4), m.state.value.categories.map { it.sortOrder })
            assertEquals("기타 용품", m.state.value.categories.first().label)
            assertEquals(reordered.map { it.code }, m.state.value.categories.map { it.code })

            // A first save of the shop gives version 1.
            assertTrue(m.saveShop(" 벨네리오 ", "02-000-0000", "서울"))
            assertEquals(ShopInfo(1, "벨네리오", "02-000-0000", "서울"), m.state.value.shop)
            // other still holds the pre-save version, so its save conflicts, returns false and
            // reloads to version 1.
            assertFalse(other.saveShop("옛 이름", "", ""))
            assertEquals(1, other.state.value.shop!!.version)

            val grips = m.state.value.grip!!.catalog.grips
            // A table with every grip marked as a putter grip is rejected before sending, with the
            // message below.
            assertFalse(m.saveGrip(GripCatalogWire(grips = grips.map { it.copy(isPutterGrip = true) })))
            assertEquals("퍼터 그립은 꼭 1개여야 해요.", m.state.value.message)
            // Price text with a thousands comma is read as 15,000.
            val edited = (GripEditing.apply(grips, mapOf(grips[0].id to mapOf("price" to "15,000"))) as Either.Right).value +
                GripWire("grip_new", "기본", explanation = "새 그립이에요.") // price 0, which the client leaves out
            assertTrue(m.saveGrip(GripCatalogWire(brands = GripEditing.brandsOf(emptyList(), edited), grips = edited)))
            // The first saved grip table has version 1 and is no longer the seeded default.
            assertEquals(1 to false, m.state.value.grip!!.version to m.state.value.grip!!.seeded)
            // other's catalog is from the older version, so the save conflicts, returns false and
            // reloads to version 1.
            assertFalse(other.saveGrip(other.state.value.grip!!.catalog))
            assertEquals(1, other.state.value.grip!!.version)
        }
    }

    @Test
    fun `backups - back up now writes a snapshot file and lists it`(): Unit = StandIn().use { s ->
        val a = s.signIn()
        val m = BackupsModel(a.client, checked)
        runBlocking {
            m.load()
            assertEquals(emptyList(), m.state.value.items)
            m.backUpNow()
            val item = m.state.value.items.single()
            assertFalse(m.state.value.running)
            // The snapshot file lives under dataDir/backups, named by the item key.
            val file = File(File(s.dataDir, "backups"), item.key)
            assertEquals(file.length(), item.size)
            assertTrue(file.readText().contains("\"accounts\""))
            // Example: 1500 bytes shows as 1 KB.
            assertEquals("1 KB", BackupsModel.sizeText(1500))
        }
    }
}
