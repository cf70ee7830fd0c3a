/*
 * Turns the bytes of an .xlsx workbook into one grid of cells per sheet. read() first unzips every
 * .xml and .rels entry into an in-memory map, then parses the workbook for its sheet list and the
 * relationships for each sheet's path. It also reads the shared string table and the style indexes
 * that carry date formats. Each worksheet is then streamed, and its cells become SheetCell values
 * in dense rows starting at row 1. Every parser gets its own StAX reader from reader(), with DTDs
 * and external entities switched off.
 */
package com.velnerio.desktop.ui.io

import java.time.LocalDate
import java.util.zip.ZipInputStream
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader
import kotlin.math.floor

object XlsxReader {
    fun read(bytes: ByteArray): List<SheetData> {
        val parts = HashMap<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            var entry = zip.nextEntry
            var total = 0L
            while (entry != null) {
                val name = entry.name.trimStart('/')
                if (name.endsWith(".xml") || name.endsWith(".rels")) {
                    val data = zip.readBytes()
                    total += data.size
                    // Upper bound on the total size of extracted XML parts
                    if (total >= 200L * 1024 * 1024) throw IllegalArgumentException("파일이 너무 커요.")
                    parts[name] = data
                }
                entry = zip.nextEntry
            }
        }
        val workbook = parts["xl/workbook.xml"] ?: throw IllegalArgumentException("엑셀 파일이 아니거나 깨졌어요.")
        val rels = parts["xl/_rels/workbook.xml.rels"]?.let(::relationships).orEmpty()
        val shared = parts["xl/sharedStrings.xml"]?.let(::sharedStrings).orEmpty()
        val dateStyles = parts["xl/styles.xml"]?.let(::dateStyleIndexes).orEmpty()
        // The flag is found by searching the raw workbook text rather than parsing it, and it
        // shifts every date serial in every sheet.
        val date1904 = String(workbook, Charsets.UTF_8).let {
            it.contains("date1904=\"1\"") || it.contains("date1904=\"true\"")
        }
        // Sheets whose relationship id is missing from the rels, or whose target part was not
        // unzipped, are dropped silently.
        return sheets(workbook).mapNotNull { (name, relId) ->
            val target = rels[relId] ?: return@mapNotNull null
            // Relative targets are resolved against xl/, so "worksheets/sheet1.xml" and
            // "./worksheets/sheet1.xml" both become "xl/worksheets/sheet1.xml", and
            // "/xl/worksheets/sheet1.xml" loses its leading slash.
            val path = if (target.startsWith("/")) target.trimStart('/') else "xl/${target.removePrefix("./")}"
            val xml = parts[path] ?: return@mapNotNull null
            SheetData(name, cells(xml, shared, dateStyles, date1904))
        }
    }

    private fun reader(xml: ByteArray): XMLStreamReader {
        val factory = XMLInputFactory.newInstance()
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true)
        return factory.createXMLStreamReader(xml.inputStream())
    }

    private fun XMLStreamReader.attr(name: String): String? {
        for (i in 0 until attributeCount) {
            // The reader is namespace-aware, so matching on the local name lets "r:id" be found
            // whatever prefix the file uses.
            if (getAttributeLocalName(i) == name.substringAfter(':')) return getAttributeValue(i)
        }
        return null
    }

    private fun sheets(xml: ByteArray): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val r = reader(xml)
        while (r.hasNext()) {
            if (r.next() == XMLStreamConstants.START_ELEMENT && r.localName == "sheet") {
                val name = r.attr("name") ?: continue
                val id = r.attr("r:id") ?: continue
                out.add(name to id)
            }
        }
        return out
    }

    private fun relationships(xml: ByteArray): Map<String, String> {
        val out = HashMap<String, String>()
        val r = reader(xml)
        while (r.hasNext()) {
            if (r.next() == XMLStreamConstants.START_ELEMENT && r.localName == "Relationship")
                // Either continue skips a Relationship that lacks an Id or a Target, so the map
                // holds only complete pairs.
                out[r.attr("Id") ?: continue] = r.attr("Target") ?: continue
        }
        return out
    }

    private fun sharedStrings(xml: ByteArray): List<String> {
        val out = mutableListOf<String>()
        val r = reader(xml)
        val text = StringBuilder()
        var inSi = false
        var inT = false
        var inPhonetic = false
        while (r.hasNext()) {
            when (r.next()) {
                XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                    "si" -> { inSi = true; text.setLength(0) }
                    // Phonetic runs (rPh) are not part of the visible text
                    "t" -> inT = inSi && !inPhonetic
                    "rPh" -> inPhonetic = true
                }
                XMLStreamConstants.CHARACTERS, XMLStreamConstants.SPACE, XMLStreamConstants.CDATA ->
                    if (inT) text.append(r.text)
                XMLStreamConstants.END_ELEMENT -> when (r.localName) {
                    "t" -> inT = false
                    "rPh" -> inPhonetic = false
                    "si" -> { inSi = false; out.add(text.toString()) }
                }
            }
        }
        return out
    }

    private fun dateStyleIndexes(xml: ByteArray): Set<Int> {
        val customDate = HashSet<Int>()
        val out = HashSet<Int>()
        val r = reader(xml)
        var inCellXfs = false
        // index counts only the xf elements inside cellXfs, which is the list a cell's s attribute
        // indexes into. xf elements elsewhere, such as in cellStyleXfs, are not counted.
        var index = 0
        while (r.hasNext()) {
            when (r.next()) {
                XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                    "numFmt" -> {
                        val id = r.attr("numFmtId")?.toIntOrNull()
                        val code = r.attr("formatCode").orEmpty()
                        // customDate must already hold every custom id when cellXfs is read, so a
                        // numFmt that comes after cellXfs has no effect on the xf entries before
                        // it.
                        if (id != null && isDateFormat(code)) customDate.add(id)
                    }
                    "cellXfs" -> { inCellXfs = true; index = 0 }
                    "xf" -> if (inCellXfs) {
                        // An xf with no numFmtId counts as format 0, which is not a date.
                        val id = r.attr("numFmtId")?.toIntOrNull() ?: 0
                        if (id in BUILTIN_DATE_FORMATS || id in customDate) out.add(index)
                        index++
                    }
                }
                XMLStreamConstants.END_ELEMENT -> if (r.localName == "cellXfs") inCellXfs = false
            }
        }
        return out
    }

    // Built-in number format ids that are treated as dates; 46 ([h]:mm:ss) is elapsed time, not a date
    private val BUILTIN_DATE_FORMATS = (14..22).toSet() + (27..36).toSet() + setOf(45, 47) + (50..58).toSet()

    // Worksheet size limits of the spreadsheet format (rows 1..1048576, columns A..XFD)
    private const val MAX_ROWS = 1_048_576
    private const val MAX_COLUMNS = 16_384

    fun isDateFormat(code: String): Boolean {
        // Strip quoted literals, bracketed sections other than elapsed time ([h], [mm], [ss]) and
        // escaped characters before looking for date tokens
        val cleaned = code.replace(Regex("\"[^\"]*\""), "").replace(Regex("\\[(?![hHmMsS]+])[^\\]]*]"), "")
            .replace(Regex("\\\\."), "").lowercase()
        if (cleaned.isBlank() || cleaned == "general") return false
        // m counts as a date token only when no h or s is present, so "mmm yyyy" and "mm" are
        // dates but "h:mm" and "mm:ss" are not.
        return cleaned.contains('y') || cleaned.contains('d') ||
            (cleaned.contains('m') && !cleaned.contains('h') && !cleaned.contains('s')) ||
            cleaned.contains("년") || cleaned.contains("일")
    }

    /**
     * The letters are read as base 26 with A=1 and the result is zero-based, so "AB12" gives
     * 1*26+2-1 = 27. A ref that does not start with A..Z gives -1, and cells() replaces that with
     * nextCol.
     */
    private fun columnIndex(ref: String): Int {
        var n = 0
        for (c in ref) {
            if (c !in 'A'..'Z') break
            n = n * 26 + (c - 'A' + 1)
        }
        return n - 1
    }

    fun excelDate(serial: Double, date1904: Boolean = false): LocalDate? {
        if (serial.isNaN() || serial < 1 || serial > 2958465) return null
        // Serial 1 is 1900-01-01. From serial 60 on, the 1900 base is one day earlier to absorb the
        // nonexistent 1900-02-29: serial 59 and 60 give 1900-02-28 and serial 61 gives 1900-03-01.
        val base = if (date1904) LocalDate.of(1904, 1, 1) else if (serial < 60) LocalDate.of(1899, 12, 31) else LocalDate.of(1899, 12, 30)
        // floor drops the time of day, so 45000.75 gives the same date as 45000. With the 1904
        // base, serial 1 gives 1904-01-02.
        return base.plusDays(floor(serial).toLong())
    }

    private fun cells(
        xml: ByteArray,
        shared: List<String>,
        dateStyles: Set<Int>,
        date1904: Boolean,
    ): List<List<SheetCell>> {
        // A sorted map keeps the rows in order, so lastKey() is the highest row number that holds
        // a stored cell.
        val rows = sortedMapOf<Int, MutableMap<Int, SheetCell>>()
        val r = reader(xml)
        var rowNo = 0
        var col = -1
        var type: String? = null
        var style = 0
        val value = StringBuilder()
        var inValue = false
        var nextCol = 0
        fun finish() {
            // Cells outside the sheet limits are discarded, so a stray r attribute cannot make the
            // final grid huge.
            if (rowNo !in 1..MAX_ROWS || col !in 0 until MAX_COLUMNS) return
            val raw = value.toString()
            val cell = when (type) {
                "b" -> SheetCell.Text(if (raw.trim() == "1") "TRUE" else "FALSE")
                "e" -> SheetCell.Empty
                "s" -> raw.trim().toIntOrNull()?.let(shared::getOrNull)?.let { SheetCell.Text(it) } ?: SheetCell.Empty
                "str", "inlineStr" -> SheetCell.Text(raw)
                else -> {
                    // An untyped or numeric cell whose text is not a number returns early, so
                    // nothing is stored for it.
                    val number = raw.trim().toDoubleOrNull() ?: return
                    // A date-styled value that excelDate rejects stays a Number.
                    if (style in dateStyles) excelDate(number, date1904)?.let { SheetCell.Date(it) } ?: SheetCell.Number(number)
                    else SheetCell.Number(number)
                }
            }
            // Empty cells and empty texts are never stored, so they do not widen a row or add a
            // trailing row.
            if (cell != SheetCell.Empty && !(cell is SheetCell.Text && cell.value.isEmpty()))
                rows.getOrPut(rowNo) { HashMap() }[col] = cell
        }
        while (r.hasNext()) {
            when (r.next()) {
                XMLStreamConstants.START_ELEMENT -> when (r.localName) {
                    "row" -> { rowNo = r.attr("r")?.toIntOrNull() ?: rowNo + 1; nextCol = 0 }
                    "c" -> {
                        col = r.attr("r")?.let(::columnIndex)?.takeIf { it >= 0 } ?: nextCol
                        type = r.attr("t")
                        style = r.attr("s")?.toIntOrNull() ?: 0
                        value.setLength(0)
                    }
                    "v" -> inValue = true
                    "t" -> inValue = type == "inlineStr"
                }
                XMLStreamConstants.CHARACTERS, XMLStreamConstants.SPACE, XMLStreamConstants.CDATA ->
                    if (inValue) value.append(r.text)
                XMLStreamConstants.END_ELEMENT -> when (r.localName) {
                    "c" -> { finish(); nextCol = col + 1 }
                    "v", "t" -> inValue = false
                }
            }
        }
        if (rows.isEmpty()) return emptyList()
        val last = rows.lastKey()
        // Missing rows become empty lists, and each row is padded with Empty up to its highest
        // column. A single cell at row 3, column 2 gives [[], [], [Empty, Empty, cell]].
        return (1..last).map { n -> rows[n]?.let { row -> List((row.keys.maxOrNull() ?: -1) + 1) { row[it] ?: SheetCell.Empty } } ?: emptyList() }
    }
}
