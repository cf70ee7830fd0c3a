package com.velnerio.desktop.admin

import org.junit.Test
import java.time.LocalDate
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AdminRulesTest {
    @Test
    fun `effective permissions follow role defaults and grantable overrides, admin ignores overrides`() {
        val staff = PermissionRules.effective(listOf("member", "staff"), mapOf("pc.use" to true, "inventory.read" to false, "people.manage" to true))
        assertTrue("pc.use" in staff && "lesson.book" in staff)
        assertTrue("inventory.read" !in staff && "people.manage" !in staff)
        assertEquals(PermissionRules.all.size, PermissionRules.effective(listOf("admin"), mapOf("pc.use" to false)).size)
    }

    @Test
    fun `toggled keeps only what differs from the role defaults`() {
        val roles = listOf("member", "staff")
        val off = PermissionRules.toggled(emptyMap(), roles, "inventory.read", false)
        assertEquals(mapOf("inventory.read" to false), off)
        assertEquals(emptyMap(), PermissionRules.toggled(off, roles, "inventory.read", true))
        assertEquals(mapOf("pc.use" to true), PermissionRules.toggled(emptyMap(), roles, "pc.use", true))
    }

    @Test
    fun `lockedReason names the role a permission needs`() {
        assertEquals("관리자는 모든 권한이 있어요", PermissionRules.lockedReason(listOf("admin"), "pc.use"))
        assertEquals("직원 역할이 있어야 켤 수 있어요", PermissionRules.lockedReason(listOf("member"), "inventory.write"))
        assertEquals("직원·프로 역할이 있어야 켤 수 있어요", PermissionRules.lockedReason(listOf("member"), "ai.scan"))
        assertEquals("관리자만 쓸 수 있어요", PermissionRules.lockedReason(listOf("member", "staff"), "people.manage"))
        assertNull(PermissionRules.lockedReason(listOf("member", "staff"), "inventory.delete"))
    }

    private val grip = GripWire(id = "g1", brand = "A", price = 1000, explanation = "설명", isPutterGrip = true)

    @Test
    fun `grip edits parse prices, thickness and traits, and stop at the first bad row`() {
        val ok = GripEditing.apply(listOf(grip), mapOf("g1" to mapOf("price" to "12,000원", "thickness" to "표준", "traits" to "미끄럼 방지 3: 비 와도 안 미끄러워요")))
        val g = (ok as Either.Right).value.single()
        assertEquals(12_000, g.price)
        assertEquals("STANDARD", g.thickness)
        assertEquals(GripTraitWire(3, "비 와도 안 미끄러워요"), g.traits["WET_GRIP"])
        assertEquals(Either.Left("1번째 줄: 가격을 숫자로 적어 주세요."), GripEditing.apply(listOf(grip), mapOf("g1" to mapOf("price" to "많이"))))
        assertTrue((GripEditing.apply(listOf(grip), mapOf("g1" to mapOf("traits" to "모름 2: x"))) as Either.Left).value.startsWith("1번째 줄: 모르는 특징이에요"))
    }

    @Test
    fun `grip table checks before saving`() {
        fun problem(vararg grips: GripWire) = GripEditing.problem(GripCatalogWire(grips = grips.toList()))
        assertNull(problem(grip))
        assertEquals("그립이 하나도 없어요.", problem())
        assertEquals("퍼터 그립은 꼭 1개여야 해요.", problem(grip, grip.copy(id = "g2")))
        assertEquals("id가 겹치는 그립이 있어요.", problem(grip, grip.copy(isPutterGrip = false)))
        assertEquals("가격을 확인해 주세요.", problem(grip.copy(price = 10_000_001)))
        assertEquals("grip_345679", GripEditing.newId(setOf("grip_345678"), seed = 12_345_678))
    }

    @Test
    fun `log filter query leaves out what is not set`() {
        assertEquals(mapOf("action" to null, "actorId" to null, "from" to null, "to" to null, "target" to null), LogFilter(target = "  ").query())
        val q = LogFilter(LogArea.ROLE, "u1", LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 31), " r1 ").query()
        assertEquals(mapOf("action" to "role_request.", "actorId" to "u1", "from" to "2026-01-01", "to" to "2026-01-31", "target" to "r1"), q)
    }

    @Test
    fun `usage periods include both ends`() {
        val day = LocalDate.of(2024, 3, 31)
        assertEquals(LocalDate.of(2024, 2, 1) to LocalDate.of(2024, 2, 29), AiAdminModel.range(UsagePeriod.LAST_MONTH, day))
        assertEquals(LocalDate.of(2024, 3, 25) to day, AiAdminModel.range(UsagePeriod.LAST_7, day))
    }
}
