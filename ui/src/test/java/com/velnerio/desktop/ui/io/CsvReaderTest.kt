package com.velnerio.desktop.ui.io

import java.nio.charset.Charset
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class CsvReaderTest {
    private val expected = listOf(
        listOf("품목", "수량", "메모"),
        listOf("기타 줄, 0.10", "3", "첫 줄\n둘째 줄 \"강조\""),
        emptyList(),
        listOf("피크", "", "끝"),
    )

    /**
     * This covers a delimiter inside quotes, doubled quotes and a quoted newline. The inner blank
     * line must read as an empty row. The trailing blank line must yield no row.
     */
    private fun text(d: String, nl: String) =
        "품목${d}수량${d}메모$nl\"기타 줄, 0.10\"${d}3$d\"첫 줄\n둘째 줄 \"\"강조\"\"\"$nl${nl}피크$d${d}끝$nl$nl"

    @Test
    fun readsEachEncodingAndDelimiter() {
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        val cases = mapOf(
            "utf-8 bom, comma, crlf" to bom + text(",", "\r\n").toByteArray(Charsets.UTF_8),
            "utf-8, tab, lf" to text("\t", "\n").toByteArray(Charsets.UTF_8),
            "ms949, comma, crlf" to text(",", "\r\n").toByteArray(Charset.forName("MS949")),
            "ms949, semicolon, lf" to text(";", "\n").toByteArray(Charset.forName("MS949")),
        )
        // No encoding or delimiter hint is passed, so CsvReader has to detect the BOM, MS949 and
        // the separator itself.
        cases.forEach { (name, bytes) -> assertEquals(expected, CsvReader.read(bytes), name) }

        // SheetFiles: csv goes through CsvReader, empty fields become Empty cells
        val file = Files.createTempFile("재고", ".csv").toFile()
        file.writeBytes(cases.getValue("ms949, comma, crlf"))
        val sheet = SheetFiles.read(file).getOrThrow().sheets.single()
        assertEquals(listOf(SheetCell.Text("피크"), SheetCell.Empty, SheetCell.Text("끝")), sheet.rows[3])
        file.delete()
    }
}
