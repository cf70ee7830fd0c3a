/*
 * Turns one spreadsheet sheet into checked inventory import rows, and those rows into wire create
 * records. headerRow finds the header line, and autoMap uses guessField to map its columns to
 * ImportField values. rows then walks every data row below the header and passes each one to
 * rowOf, which parses the date, amount and category and records one problem per field. edited
 * rebuilds a row from inline edits through the same rowOf, and createOf turns a row that has a
 * category into a WireRecordCreate.
 */
package com.velnerio.desktop.inventory

import com.velnerio.core.server.MigrationIds
import com.velnerio.desktop.ui.io.SheetCell
import com.velnerio.desktop.ui.io.SheetData
import com.velnerio.desktop.ui.io.SheetFile
import com.velnerio.desktop.ui.io.XlsxReader
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.server.InventoryWireMapping
import com.velnerio.feature.inventory.server.WireRecordCreate
import java.time.LocalDate
import java.util.Locale
import kotlin.math.floor

/**
 * 재고 엑셀 임포트. 카테고리는 화면이 준 폴백을 쓰고, 카테고리 칼럼이 매핑되어 있으면 그 값이 이긴다.
 *
 * ID 결정성:    [NAMESPACE] 고정 UUIDv5 · 이름은 `"$sha256:$sheet:$rowNumber"`.
 */
object InventoryImport {

    /** 레코드 ID를 만드는 고정 UUIDv5 네임스페이스. */
    const val NAMESPACE = "3b7c9e2a-4f61-4d0e-9a85-6c1f2e8d7a40"

    /**
     * The same file hash, sheet name and 1-based row number always give the same id, so importing
     * the same file again gives the same ids.
     */
    fun recordId(sha256: String, sheet: String, rowNumber: Int): String =
        MigrationIds.uuid5(NAMESPACE, "$sha256:$sheet:$rowNumber")

    // ── 헤더 자동매핑 ────────────────────────────────────────────────

    private fun norm(s: String): String =
        s.lowercase(Locale.ROOT)
            .filterNot { it.isWhitespace() || it == '(' || it == ')' || it == '_' || it == '-' }
            .removeSuffix("원")

    /** 1행이 아니라 첫 “헤더다운” 행을 찾는다 — 앞 20행 중 아는 헤더가 둘 이상인 행, 없으면 첫 비어 있지 않은 행. */
    fun headerRow(sheet: SheetData): Int {
        // Only the first 20 rows are scanned, and a cell counts as a hit when its text maps to any
        // field.
        for ((i, row) in sheet.rows.take(20).withIndex()) {
            val hits = row.count { guessField(it.text) != null }
            if (hits >= 2) return i
        }
        // If no row has two hits, the first row with a non-empty cell is used; a fully empty sheet
        // gives -1, which is raised to 0.
        return sheet.rows.indexOfFirst { row -> row.any { it != SheetCell.Empty } }
            .coerceAtLeast(0)
    }

    fun guessField(header: String): ImportField? {
        // norm lowercases and drops whitespace, parentheses, underscores, hyphens and a trailing
        // 원, so "금액 (원)" becomes "금액".
        val h = norm(header)
        if (h.isEmpty()) return null
        // Exact matches are tried across all fields before substring matches, so a header that
        // equals one field's word is not taken by an earlier field whose word it merely contains;
        // entry order breaks ties.
        return ImportField.entries.firstOrNull { f -> f.words.any { norm(it) == h } }
            ?: ImportField.entries.firstOrNull { f ->
                f.words.any { word -> norm(word).length >= 2 && h.contains(norm(word)) }
            }
    }

    /** 헤더 행 → 자동매핑안(필드→열 번호). 같은 필드가 두 칼럼에서 잡히면 앞 것이 이긴다. */
    fun autoMap(header: List<SheetCell>): Map<ImportField, Int> {
        val out = linkedMapOf<ImportField, Int>()
        header.forEachIndexed { i, cell ->
            val f = guessField(cell.text) ?: return@forEachIndexed
            // If a later column guesses the same field, it is ignored.
            if (f !in out) out[f] = i
        }
        return out
    }

    // ── 칸 파서 ─────────────────────────────────────────────────────

    /** Excel serial 20000~80000 = 1954~2119년. 그 밖의 숫자는 날짜가 아니다. */
    fun parseDate(cell: SheetCell): LocalDate? = when (cell) {
        is SheetCell.Date -> cell.value
        is SheetCell.Number ->
            if (cell.value in 20000.0..80000.0) XlsxReader.excelDate(cell.value)
            else parseDateText(cell.text)
        is SheetCell.Text -> parseDateText(cell.value)
        SheetCell.Empty -> null
    }

    fun parseDateText(raw: String): LocalDate? {
        // A trailing period and the spaces around it are dropped before any pattern is tried.
        val text = raw.trim().removeSuffix(".").trim()
        if (text.isEmpty()) return null
        // Shared table parsing gets the first try, and the local patterns run only when it returns
        // null.
        TableLogic.parseDate(text)?.let { return it }
        // Eight digits in a row are read as year, month and day; runCatching turns an impossible
        // month or day into null instead of an exception.
        Regex("""^(\d{4})(\d{2})(\d{2})$""").find(text)?.let {
            return runCatching {
                LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
            }.getOrNull()
        }
        // Year, month and day may be split by '.', '/', '-' or the Korean unit marks, with an
        // optional 일 and any trailing text after a space; this also accepts the ISO text that
        // rowOf stores.
        Regex("""^(\d{4})\s*[.년/-]\s*(\d{1,2})\s*[.월/-]\s*(\d{1,2})\s*일?(\s.*)?$""")
            .find(text)?.let {
                return runCatching {
                    LocalDate.of(
                        it.groupValues[1].toInt(),
                        it.groupValues[2].toInt(),
                        it.groupValues[3].toInt(),
                    )
                }.getOrNull()
            }
        return null
    }

    /** 금액 = 0 이상 정수(원). “₩2,213,000”까지는 받아들이지만, 정수가 아니면 버린다. */
    fun parseAmount(cell: SheetCell): Long? = when (cell) {
        is SheetCell.Number ->
            cell.value.takeIf { it >= 0 && it == floor(it) && it < 1e10 }?.toLong()
        is SheetCell.Text -> {
            // Text like "₩2,213,000" loses its sign, unit and commas and becomes 2213000; decimals
            // or a minus sign fail toLongOrNull or the range check.
            val t = cell.value.trim()
                .removePrefix("₩").removeSuffix("원").replace(",", "").replace(" ", "")
            if (t.isEmpty()) null
            else t.toLongOrNull()?.takeIf { it in 0..10_000_000_000L }
        }
        else -> null
    }

    // ── 본문 추출 ────────────────────────────────────────────────────

    fun rows(
        file: SheetFile,
        sheet: SheetData,
        headerIndex: Int,
        mapping: Map<ImportField, Int>,
        fallbackCategory: InventoryCategory?,
    ): List<ImportRow> {
        val out = mutableListOf<ImportRow>()
        // Data starts right after the header, and the sheet index i becomes the 1-based rowNumber
        // i + 1.
        for (i in headerIndex + 1 until sheet.rows.size) {
            val row = sheet.rows[i]
            // A row is skipped when every mapped column is missing, empty or blank; unmapped
            // fields count as blank, so with an empty mapping every row is skipped.
            if (ImportField.entries.all { f ->
                    val j = mapping[f] ?: return@all true
                    val c = row.getOrNull(j)
                    c == null || c == SheetCell.Empty || c.text.isBlank()
                }
            ) continue

            // An unmapped field or a row too short for the column gives Empty.
            fun cellFor(f: ImportField): SheetCell =
                mapping[f]?.let { row.getOrNull(it) } ?: SheetCell.Empty

            val rowNumber = i + 1
            out += rowOf(
                rowNumber = rowNumber,
                id = recordId(file.sha256, sheet.name, rowNumber),
                dateCell = cellFor(ImportField.DATE),
                categoryText = cellFor(ImportField.CATEGORY).text.trim(),
                amountCell = cellFor(ImportField.AMOUNT),
                items = cellFor(ImportField.ITEMS).text.trim(),
                memo = cellFor(ImportField.MEMO).text.trim(),
                categoryColumn = mapping.containsKey(ImportField.CATEGORY),
                fallbackCategory = fallbackCategory,
            )
        }
        return out
    }

    /** 검증을 한 곳에 모은 생성자 — 본문 추출과 인라인 수정이 같은 규칙을 쓰게. */
    fun rowOf(
        rowNumber: Int,
        id: String,
        dateCell: SheetCell,
        categoryText: String,
        amountCell: SheetCell,
        items: String,
        memo: String,
        categoryColumn: Boolean,
        fallbackCategory: InventoryCategory?,
    ): ImportRow {
        // The linked map keeps problems in check order: date, amount, category, items.
        val problems = linkedMapOf<ImportField, String>()
        val date = parseDate(dateCell)
        // A blank cell is not an error; only non-blank text that cannot be parsed is.
        if (dateCell.text.isNotBlank() && date == null) problems[ImportField.DATE] = "날짜 형식이 아니에요"
        val amount = parseAmount(amountCell)
        if (amountCell.text.isNotBlank() && amount == null) problems[ImportField.AMOUNT] = "숫자가 아니에요"

        val category =
            if (!categoryColumn) fallbackCategory
            else {
                // With a category column, a parsed value wins, a blank cell falls back, and an
                // unknown non-blank value gives null and an error.
                InventoryCategory.parse(categoryText) ?: fallbackCategory
                    ?.takeIf { categoryText.isBlank() } // 일괄 임포트 + 빈 칸 = 폴백 적용, 모르는 값 = 오류
            }
        if (category == null) {
            problems[ImportField.CATEGORY] =
                if (categoryText.isBlank()) "카테고리가 없어요" else "모르는 카테고리예요"
        }

        // A row must have items or an amount; having neither is the only problem filed under
        // ITEMS.
        if (items.isBlank() && amount == null) problems[ImportField.ITEMS] = "품목도 금액도 없어요"

        // Parsed values are shown in normal form (ISO date, label, plain digits); otherwise the
        // raw trimmed input stays so the user can fix it.
        return ImportRow(
            rowNumber = rowNumber,
            id = id,
            dateText = date?.toString() ?: dateCell.text.trim(),
            categoryText = category?.label ?: categoryText,
            amountText = amount?.toString() ?: amountCell.text.trim(),
            items = items,
            memo = memo,
            date = date,
            category = category,
            amount = amount,
            problems = problems,
        )
    }

    /** 인라인 수정 중인 칸의 값으로 그 행을 다시 놓는다. 카테고리 값이 저장 코드면 라벨로 바꾼다. */
    fun edited(row: ImportRow, values: Map<String, String>): ImportRow {
        // With no edits, the same instance is returned.
        if (values.isEmpty()) return row
        // A stored category code is turned into its label, and any other text is kept as typed.
        val catText =
            values[ImportField.CATEGORY.name]?.let { InventoryCategory.fromStoredOrNull(it)?.label ?: it }
                ?: row.categoryText
        // With the fallback set to null, a category cleared while editing becomes an error and is
        // not filled in silently. Dates and amounts come back as Text cells, so the serial-number
        // path is not used.
        return rowOf(
            rowNumber = row.rowNumber,
            id = row.id,
            dateCell = SheetCell.Text(values[ImportField.DATE.name] ?: row.dateText),
            categoryText = catText,
            amountCell = SheetCell.Text(values[ImportField.AMOUNT.name] ?: row.amountText),
            items = (values[ImportField.ITEMS.name] ?: row.items).trim(),
            memo = (values[ImportField.MEMO.name] ?: row.memo).trim(),
            categoryColumn = true,
            fallbackCategory = null,
        )
    }

    /** 오류 없는 [ImportRow] 하나 → 와이어 [WireRecordCreate] 한 장. */
    fun createOf(row: ImportRow, newLineId: () -> String): WireRecordCreate {
        // Throws IllegalArgumentException if the category is null, so callers must pass only rows
        // without a category problem.
        val category = requireNotNull(row.category)
        val items = row.items.takeIf { it.isNotBlank() }
        // Blank items are sent as null, and the memo is cut to 2000 characters.
        return WireRecordCreate(
            id = row.id,
            date = row.date?.toString(),
            category = category.name,
            totalAmount = row.amount,
            memo = row.memo.take(2000),
            itemsText = items,
            lines = InventoryWireMapping.linesOf(category, items, newLineId),
        )
    }
}
