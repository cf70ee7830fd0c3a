package com.velnerio.desktop.ui

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.XCell
import com.velnerio.desktop.ui.io.SheetCell
import com.velnerio.desktop.ui.io.XlsxReader
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.desktop.ui.table.TableLogic
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ExcelExportTest {
    private data class Row(val name: String, val amount: Long, val date: LocalDate?)

    @Test
    fun tableExportIsReadBackWithTitleHeaderNumbersDatesAndTotals() {
        /**
         * The hidden memo column is never exported, so the merged title spans A1:C1. Columns
         * without an excel lambda, like name, export their display text.
         */
        val columns = listOf(
            TableColumn<Row>(id = "name", title = "이름", text = { it.name }, excelWidth = 20),
            TableColumn(id = "amount", title = "금액", text = { KoreanFormat.won(it.amount) },
                excel = { XCell.Num(it.amount, NumFormat.Integer) }),
            TableColumn(id = "date", title = "계약일", text = { it.date?.toString().orEmpty() },
                excel = { r -> r.date?.let { XCell.Date(it) } ?: XCell.Empty }),
            TableColumn(id = "memo", title = "메모", text = { "숨김" }, visible = false),
        )
        /**
         * The ampersand and angle bracket must survive XML escaping, and the newline must stay
         * inside one cell. A zero amount with a null date tests the trailing empty cell.
         */
        val rows = listOf(
            Row("김철수 & <주>", 1_250_000, LocalDate.of(2024, 3, 1)),
            Row("줄\n바꿈", 0, null),
        )
        /**
         * Colon and slash are stripped from the sheet name on write, giving 계약목록2024.
         */
        val sheet = TableLogic.toSheet("계약:목록/2024", "회원 계약 목록", rows, columns,
            totalsRow = listOf(XCell.Text("합계 2건"), XCell.Num(1_250_000L, NumFormat.Integer)))
        val dir = Files.createTempDirectory("xlsx").toFile()
        /**
         * The slash in the base name becomes an underscore, and the date is appended as
         * yyyy-MM-dd.
         */
        val file = dir.resolve(ExcelSave.fileName("회원/계약", LocalDate.of(2024, 5, 2)))
        assertEquals("회원_계약_2024-05-02.xlsx", file.name)

        runBlocking { ExcelSave.write(file, listOf(sheet), "회원 계약") }

        /**
         * The write goes through a .part file, which must be gone once it finishes.
         */
        assertFalse(dir.resolve(file.name + ".part").exists())
        val back = XlsxReader.read(file.readBytes()).single()
        assertEquals("계약목록2024", back.name)
        assertEquals(listOf(SheetCell.Text("회원 계약 목록")), back.rows[0])
        assertEquals(listOf("이름", "금액", "계약일"), back.rows[1].map { it.text })
        assertEquals(listOf(SheetCell.Text("김철수 & <주>"), SheetCell.Number(1_250_000.0),
            SheetCell.Date(LocalDate.of(2024, 3, 1))), back.rows[2])
        /**
         * The null date became XCell.Empty, and the reader drops it as a trailing empty cell, so
         * this row has two cells.
         */
        assertEquals(listOf(SheetCell.Text("줄\n바꿈"), SheetCell.Number(0.0)), back.rows[3])
        assertEquals(listOf(SheetCell.Text("합계 2건"), SheetCell.Number(1_250_000.0)), back.rows[4])
        /**
         * Five rows: title, header, two data rows and totals.
         */
        assertEquals(5, back.rows.size)

        ZipFile(file).use { zip ->
            val xml = zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).reader().readText()
            assertTrue("""<col min="1" max="1" width="20"""" in xml)
            assertTrue("""<mergeCell ref="A1:C1"/>""" in xml)
            val styles = zip.getInputStream(zip.getEntry("xl/styles.xml")).reader().readText()
            // Built-in format 3 is #,##0, which NumFormat.Integer maps to.
            assertTrue("""<xf numFmtId="3" """ in styles) // #,##0
        }
        dir.deleteRecursively()
    }

    @Test
    fun workbookWrittenWithElementPrefixesIsRead() {
        // Elements carry an x: prefix, so the reader must match tags by namespace, not by literal
        // name.
        val ns = """xmlns:x="http://schemas.openxmlformats.org/spreadsheetml/2006/main" xmlns:rel="http://schemas.openxmlformats.org/officeDocument/2006/relationships""""
        val parts = mapOf(
            "xl/workbook.xml" to """<x:workbook $ns><x:sheets><x:sheet name="입고" sheetId="1" rel:id="rId1"/></x:sheets></x:workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="rId1" Target="worksheets/sheet1.xml"/></Relationships>""",
            "xl/worksheets/sheet1.xml" to """<x:worksheet $ns><x:sheetData><x:row r="1"><x:c r="A1" t="inlineStr"><x:is><x:t>피크</x:t></x:is></x:c><x:c r="B1"><x:v>42</x:v></x:c></x:row></x:sheetData></x:worksheet>""",
        )
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> parts.forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()) } }
        }.toByteArray()
        val sheet = XlsxReader.read(bytes).single()
        assertEquals("입고" to listOf(listOf(SheetCell.Text("피크"), SheetCell.Number(42.0))), sheet.name to sheet.rows)
    }
}
