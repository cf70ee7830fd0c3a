/*
 * Tests the table helpers in TableLogic and EditBuffer against one fixed table of three members
 * and five columns, one of them hidden. Each test passes the shared rows and columns to searching
 * and sorting, click selection, TSV copying, value parsing and validation, paste planning or edit
 * buffering, then checks the result. The fixtures are never changed, so the tests need no set-up
 * and can run in any order.
 */
package com.velnerio.desktop.ui.table

import java.text.Normalizer
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TableLogicTest {
    private data class Member(val id: String, val name: String, val phone: String, val level: String, val amount: Long?)

    /**
     * Phone has no editor and is read-only in the paste test. Level shows a label but edits and
     * pastes its code. Memo is hidden.
     */
    private val columns = listOf(
        TableColumn<Member>("name", "이름", text = { it.name }, sortKey = { it.name }, editor = CellEditor.Text),
        TableColumn("phone", "연락처", text = { it.phone }),
        TableColumn("level", "레벨", text = { if (it.level == "B") "초급" else "중급" }, editValue = { it.level },
            editor = CellEditor.Choice(listOf("B" to "초급", "M" to "중급"))),
        TableColumn("amount", "금액", text = { it.amount?.toString().orEmpty() }, sortKey = { it.amount },
            editor = CellEditor.Number(allowEmpty = false)),
        TableColumn("memo", "메모", text = { "숨김" }, visible = false),
    )
    /**
     * Member b's null amount exercises the rule that blank values sort last.
     */
    private val rows = listOf(
        Member("a", "홍길동", "010-1234-5678", "B", 300_000),
        Member("b", "김철수", "010-9999-0000", "M", null),
        Member("c", "이영희", "010-1234-0000", "M", 50_000),
    )

    @Test
    fun `search is an AND over visible columns, ignores spacing, hyphens and NFD jamo`() {
        // NFD splits each syllable into jamo, and the search must still find row a's "홍길동".
        val nfd = Normalizer.normalize("홍길", Normalizer.Form.NFD)
        assertEquals(listOf("a"), TableLogic.view(rows, columns, nfd, null).map { it.id })
        // Spaces and hyphens are ignored, so "0101234" is found in a's "01012345678" and c's
        // "01012340000" but not in b's "01099990000".
        assertEquals(listOf("a", "c"), TableLogic.view(rows, columns, "01012 34", null).map { it.id })
        // Each word must match some visible cell. "1234" matches a and c, and the shown label "중급"
        // matches b and c, so only c has both.
        assertEquals(listOf("c"), TableLogic.view(rows, columns, "1234 중급", null).map { it.id })
        // Hidden columns are not searched; a word of hyphens only is dropped.
        assertEquals(emptyList(), TableLogic.view(rows, columns, "숨김", null))
        assertEquals(3, TableLogic.view(rows, columns, " -- ", null).size)
    }

    @Test
    fun `sort uses Korean order and keeps blanks last in both directions`() {
        // The names sort in Korean order: 김 (b), 이 (c), 홍 (a).
        assertEquals(listOf("b", "c", "a"), TableLogic.view(rows, columns, "", SortState("name")).map { it.id })
        // Ascending order is 50,000 (c) and then 300,000 (a), with b's null amount last.
        assertEquals(listOf("c", "a", "b"), TableLogic.view(rows, columns, "", SortState("amount")).map { it.id })
        // Calling next on the column that is already sorted turns the order to descending, which
        // the next assertion checks.
        val desc = SortState("amount").next("amount")
        assertEquals(listOf("a", "c", "b"), TableLogic.view(rows, columns, "", desc).map { it.id })
        // A column without sortKey leaves the order as it is.
        assertEquals(listOf("a", "b", "c"), TableLogic.view(rows, columns, "", SortState("phone")).map { it.id })
    }

    @Test
    fun `click selects one, toggles with ctrl and spans screen order with shift`() {
        val keys = listOf("a", "b", "c", "d")
        // click returns the new selection paired with the new anchor.
        assertEquals(setOf<Any>("b") to "b", TableLogic.click(setOf("a"), "a", "b", ctrl = false, shift = false, orderedKeys = keys))
        assertEquals(setOf<Any>("a", "c") to "c", TableLogic.click(setOf("a"), "a", "c", ctrl = true, shift = false, orderedKeys = keys))
        // Ctrl-clicking the only selected key empties the selection, yet the anchor still moves to
        // that key.
        assertEquals(setOf<Any>() to "a", TableLogic.click(setOf("a"), "a", "a", ctrl = true, shift = false, orderedKeys = keys))
        // Shift keeps the anchor, so the range runs from it whichever end is clicked.
        assertEquals(setOf<Any>("b", "c", "d") to "d", TableLogic.click(setOf("d"), "d", "b", ctrl = false, shift = true, orderedKeys = keys))
    }

    @Test
    fun `tsv has the visible titles and flattens tabs and newlines inside cells`() {
        val odd = Member("x", "줄\n바꿈\t이름", "010", "B", 1)
        // The hidden memo column is left out, and each newline or tab inside a cell becomes one
        // space.
        assertEquals("이름\t연락처\t레벨\t금액\n줄 바꿈 이름\t010\t초급\t1", TableLogic.toTsv(listOf(odd), columns))
    }

    @Test
    fun `number, decimal and date parsing`() {
        assertEquals(1000L, TableLogic.parseNumber("1,000 원"))
        assertEquals(-5L, TableLogic.parseNumber(" -5 "))
        assertNull(TableLogic.parseNumber("1.5"))
        assertNull(TableLogic.parseNumber("1,234,567,890,123,456"))
        assertEquals(1234.5, TableLogic.parseDecimal("1,234.5"))
        assertNull(TableLogic.parseDecimal("NaN"))
        // Mixed '.' and '/' separators and one-digit months and days are accepted.
        assertEquals(LocalDate.of(2026, 1, 5), TableLogic.parseDate(" 2026.1/5 "))
        // February 30 does not exist, so it gives null, and a two-digit year is rejected too.
        assertNull(TableLogic.parseDate("2026-02-30"))
        assertNull(TableLogic.parseDate("26-1-5"))
        assertEquals("비워 둘 수 없어요", TableLogic.validate(CellEditor.Number(allowEmpty = false), " "))
        assertEquals("숫자로 적어 주세요", TableLogic.validate(CellEditor.Number(), "abc"))
        assertNull(TableLogic.validate(CellEditor.Number(decimals = true), "0.25"))
        assertEquals("2026-11-16처럼 적어 주세요", TableLogic.validate(CellEditor.Date(), "16.11.2026"))
        // A Choice cell accepts only codes, not the labels it displays.
        assertEquals("목록에서 골라 주세요", TableLogic.validate(CellEditor.Choice(listOf("B" to "초급")), "초급"))
    }

    @Test
    fun `paste plan maps labels to codes, drops unchanged cells and counts skipped and outside`() {
        // From row 1, column "name": name, phone (read-only), level, amount; three lines, the last falls off the table.
        val text = "김철수\t010\t초급\t12,000\r\n박민수\t\t중급\tx\r\n넘침\t\r\n"
        // Row b: its unchanged name is dropped, phone is skipped, 초급 becomes code B, and the
        // amount is kept as typed. Row c: the empty phone is ignored and 중급 equals its code M, so
        // that cell is dropped.
        val plan = TableLogic.pastePlan(rows, { it.id }, columns, 1, "name", text)
        assertEquals(
            listOf(
                PasteCell(CellId("b", "level"), "레벨", "B", "M", null),
                PasteCell(CellId("b", "amount"), "금액", "12,000", "", null),
                PasteCell(CellId("c", "name"), "이름", "박민수", "이영희", null),
                PasteCell(CellId("c", "amount"), "금액", "x", "50000", "숫자로 적어 주세요"),
            ),
            plan.cells,
        )
        assertEquals(1, plan.skipped)   // "010" into the read-only phone column; the empty one is not counted
        assertEquals(2, plan.outside)   // both fields of the third line
        // Pasting the value a cell already holds gives an empty plan.
        assertTrue(TableLogic.pastePlan(rows, { it.id }, columns, 0, "name", "홍길동\n").isEmpty)
    }

    @Test
    fun `edit buffer forgets a cell typed back to its saved value and reports invalid cells`() {
        val cell = CellId("a", "amount")
        // set takes the cell, the typed value and the saved value.
        val edited = EditBuffer().set(cell, "abc", "300000").set(CellId("b", "name"), "김영수", "김철수")
        assertEquals(mapOf(cell to "숫자로 적어 주세요"), edited.invalid(columns))
        assertEquals(listOf<Any>("a", "b"), edited.rowKeys)
        // Typing back the saved value removes the cell, and row a goes with it.
        assertEquals(listOf<Any>("b"), edited.set(cell, "300000", "300000").rowKeys)
    }
}
