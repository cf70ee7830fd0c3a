package com.velnerio.desktop.ui.table

import com.velnerio.core.export.XCell
import com.velnerio.core.export.XColumn
import com.velnerio.core.export.XSheet
import java.text.Collator
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale

/**
 * 표의 동작 규칙을 모은 곳.
 *
 * compose 코드에 안 묶여 있어 단위 테스트가 바로 붙는다.
 */
object TableLogic {

    private val collator = Collator.getInstance(Locale.KOREAN).apply {
        strength = Collator.PRIMARY  // 대소문자/조합형 차이 무시
    }

    // --- 검색 ---------------------------------------------------------------

    /**
     * 검색용으로 문자열을 정리한다.
     * 유니코드 정규화 — NFD(자모 분리)로 들어온 한글도 NFC 로 맞춰야 검색이 된다.
     * 공백/하이픈/쉼표 무시 — "12-34" 와 "1234" 가 같아야 한다.
     */
    fun searchForm(text: String): String {
        val n = Normalizer.normalize(text, Normalizer.Form.NFC).lowercase()
        return n.filterNot { it == ' ' || it == '-' || it == '\t' || it == '\n' || it == ',' }
    }

    /**
     * 행마다 보이는 컬럼을 한 문자열로 묶어 검색 색인을 만든다.
     * 결과는 [view] 에 index 로 넘겨 다시 쓸 수 있다.
     */
    fun <T> searchIndex(rows: List<T>, columns: List<TableColumn<T>>): Array<String> {
        val visible = columns.filter { it.visible }
        return Array(rows.size) { i ->
            searchForm(visible.joinToString("\u0001") { it.text(rows[i]) })
        }
    }

    /**
     * 검색 + 정렬을 적용해 보여줄 행 순서를 만든다.
     * 검색은 모든 낱말이 포함돼야 통과하는 AND.
     */
    fun <T> view(
        rows: List<T>,
        columns: List<TableColumn<T>>,
        query: String,
        sort: SortState?,
        index: Array<String>? = null,
    ): List<T> {
        // Only spaces split the query into words. Each word is then passed through searchForm, so
        // a word made only of hyphens or commas becomes empty and is dropped.
        val words = query.trim().split(' ').map { searchForm(it) }.filter { it.isNotEmpty() }
        val filtered = if (words.isEmpty()) rows else {
            val idx = index ?: searchIndex(rows, columns)
            // A supplied index must line up with rows by position and have been built from the
            // same visible columns; otherwise matches land on the wrong rows.
            rows.filterIndexed { i, _ -> words.all { w -> idx[i].contains(w) } }
        }
        val sort = sort ?: return filtered
        // Sorting by a column that is missing or has no sortKey leaves the filtered order
        // unchanged.
        val column = columns.firstOrNull { it.id == sort.columnId && it.sortKey != null } ?: return filtered
        val key = column.sortKey!!
        return filtered
            .map { it to key(it) }
            .sortedWith(Comparator { a, b -> compareKeys(a.second, b.second, sort.ascending) })
            .map { it.first }
    }

    private fun compareKeys(a: Comparable<*>?, b: Comparable<*>?, ascending: Boolean): Int {
        if (a == null && b == null) return 0
        // Null keys sort after every value in both directions, because this return happens before
        // the ascending flip below.
        if (a == null) return 1    // 빈칸은 정렬 방향과 상관없이 맨 아래로
        if (b == null) return -1
        @Suppress("UNCHECKED_CAST")
        val cmp = if (a is String && b is String) collator.compare(a, b)
        else (a as Comparable<Any?>).compareTo(b)
        // The sign is flipped only for non-null pairs, so a descending sort keeps blank cells at
        // the bottom.
        return if (ascending) cmp else -cmp
    }

    // --- 선택 ---------------------------------------------------------------

    /**
     * 클릭으로 선택 상태를 갱신한다.
     *  - 그냥 클릭: 그 행만
     *  - Ctrl: 한 행 토글
     *  - Shift: 앵커부터 클릭한 행까지 범위 (화면 순서대로)
     * 앵커는 행 키를 담으니 정렬이 바뀌어도 같은 행을 가리킨다.
     *
     * @return (새 선택, 새 앵커)
     */
    fun click(
        selection: Set<Any>,
        anchor: Any?,
        clicked: Any,
        ctrl: Boolean,
        shift: Boolean,
        orderedKeys: List<Any>,
    ): Pair<Set<Any>, Any> {
        if (shift && anchor != null) {
            val a = orderedKeys.indexOf(anchor)
            val b = orderedKeys.indexOf(clicked)
            // If the anchor or the clicked key is no longer on screen, the click falls through to
            // a plain or Ctrl click.
            if (a >= 0 && b >= 0) {
                // The range follows screen order in orderedKeys, whichever end was clicked first.
                // For example, with an anchor at index 5 and a click at index 2, the keys at
                // indices 2 through 5 are selected.
                val range = orderedKeys.subList(minOf(a, b), maxOf(a, b) + 1).toSet()
                // The anchor stays put on a shift-click, so the next shift-click extends the range
                // from the same row.
                return (if (ctrl) selection + range else range) to anchor
            }
        }
        return if (ctrl) {
            val next = if (selection.contains(clicked)) selection - clicked else selection + clicked
            next to clicked
        } else {
            setOf(clicked) to clicked
        }
    }

    // --- 클립보드 -----------------------------------------------------------

    /**
     * 선택된 행들을 엑셀이 붙여넣을 수 있는 TSV 로 만든다.
     * 셀 안의 탭/줄바꿈은 공백으로 — 안 그러면 붙여넣은 쪽 표가 깨진다.
     */
    fun <T> toTsv(rows: List<T>, columns: List<TableColumn<T>>): String {
        val visible = columns.filter { it.visible }
        fun clean(s: String) = s.replace('\t', ' ').replace("\r", " ").replace('\n', ' ')
        val sb = StringBuilder()
        sb.append(visible.joinToString("\t") { clean(it.title) })
        for (r in rows) {
            sb.append('\n').append(visible.joinToString("\t") { clean(it.text(r)) })
        }
        return sb.toString()
    }

    // --- 엑셀 export ---------------------------------------------------------

    /**
     * 표를 엑셀 시트 하나로 만든다.
     *  - 보이는 컬럼과, 숨겨져 있어도 `excel` 값이 있는 컬럼을 내보낸다
     *  - `excel` 값이 없으면 화면에 보이는 글자를 그대로 쓴다
     */
    fun <T> toSheet(
        name: String,
        title: String?,
        rows: List<T>,
        columns: List<TableColumn<T>>,
        totalsRow: List<XCell>? = null,
    ): XSheet {
        // Hidden columns with an excel value are exported as well, so the sheet can have more
        // columns than the screen.
        val visible = columns.filter { it.visible || it.excel != null }
        val cols = visible.map { XColumn(it.title, it.excelWidth) }
        val data = rows.map { row ->
            visible.map { c ->
                c.excel?.invoke(row) ?: c.text(row).let {
                    if (it.isEmpty()) XCell.Empty
                    else XCell.Text(it)
                }
            }
        }
        // 합계행은 컬럼 수에 맞춰 자르거나 빈칸으로 채운다
        val totals = totalsRow?.let {
            // For example, with 4 exported columns, a 6-cell totals row keeps its first 4 cells,
            // and a 2-cell row gets 2 Empty cells appended.
            if (it.size >= visible.size) it.take(visible.size)
            else it + List(visible.size - it.size) { XCell.Empty }
        }
        return XSheet(name, cols, data, title, totals)
    }

    // --- 셀 편집 ------------------------------------------------------------

    /**
     * [value] 가 이 칸에 들어가도 되는가.
     * 문제가 없으면 null, 있으면 사용자에게 보일 문구.
     */
    fun validate(editor: CellEditor, value: String): String? = when (editor) {
        is CellEditor.Text -> null
        is CellEditor.Number ->
            if (value.isBlank()) if (editor.allowEmpty) null else "비워 둘 수 없어요"
            else if ((if (editor.decimals) parseDecimal(value) else parseNumber(value)) == null) "숫자로 적어 주세요"
            else null
        is CellEditor.Date ->
            if (value.isBlank()) if (editor.allowEmpty) null else "비워 둘 수 없어요"
            else if (parseDate(value) == null) "2026-11-16처럼 적어 주세요"
            else null
        is CellEditor.Choice ->
            if (editor.options.any { it.first == value }) null else "목록에서 골라 주세요"
    }

    /**
     * 시작 셀에서 붙여넣기가 어디에 어떤 값을 넣으려는지 계산한다.
     *
     * 바로 커밋하지 않고 미리보기용 계획([PastePlan])을 돌려준다.
     *
     * 넣을 자리가 없거나 편집할 수 없는 칸의 값은 건너뛰고 skipped 로 세고,
     * 표 밖으로 넘친 행의 값은 outside 로 센다.
     */
    fun <T> pastePlan(
        rows: List<T>,
        key: (T) -> Any,
        columns: List<TableColumn<T>>,
        startRow: Int,
        startColumnId: String,
        text: String,
    ): PastePlan {
        val visible = columns.filter { it.visible }
        // An unknown start column falls back to the first visible column, because indexOfFirst
        // returns -1 and this clamps it to 0.
        val startCol = visible.indexOfFirst { it.id == startColumnId }.coerceAtLeast(0)
        // Windows and old Mac line endings become plain newlines. The trailing newline is trimmed
        // first, because a copied block usually ends with one and would otherwise add an empty
        // extra row.
        val grid = text.replace("\r\n", "\n").replace('\r', '\n')
            .trimEnd('\n').split('\n')
        val cells = mutableListOf<PasteCell>()
        var skipped = 0
        var outside = 0

        for ((dr, line) in grid.withIndex()) {
            val r = startRow + dr
            val fields = line.split('\t')
            // A row past the end of the table counts every one of its fields as outside, including
            // empty ones, while skipped counts only non-empty fields.
            if (r !in rows.indices) { outside += fields.size; continue }
            val row = rows[r]
            for ((dc, raw) in fields.withIndex()) {
                val col = visible.getOrNull(startCol + dc)
                val editor = col?.editor
                if (col == null || editor == null) {
                    // 넣을 자리가 없거나 손댈 수 없는 칸이다. 빈 값이 아니면 그대로 잃는 셈
                    if (raw.isNotEmpty()) skipped++
                    continue
                }
                // 복사해 온 칸엔 화면에 적힌 글자가 들어올 수 있어, 표시 글자도 코드로 바꿔 넣는다
                val value = when (editor) {
                    is CellEditor.Choice -> editor.options
                        .firstOrNull { it.first == raw.trim() || it.second == raw.trim() }?.first
                        ?: raw.trim()
                    else -> raw.trim()
                }
                // Changes are compared against the value the editor starts from, not the displayed
                // text, so an unchanged Choice code is not reported as a change.
                val before = col.startValue(row)

                // 바뀌지 않는 칸은 미리보기에 넣지 않는다
                if (value == before) continue
                cells += PasteCell(
                    CellId(key(row), col.id),
                    col.title,
                    value,
                    before,
                    validate(editor, value),
                )
            }
        }
        return PastePlan(cells, skipped, outside)
    }

    /**
     * 소수를 허용하는 칸용. 쉼표는 무시하고, 15자를 넘거나 유한하지 않은 값은 null.
     */
    fun parseDecimal(value: String): Double? {
        val t = value.trim().replace(",", "")
        // The 15-character limit is checked after commas are removed. For example,
        // "1,234,567,890,123,456" becomes 16 digits and is rejected.
        if (t.isEmpty() || t.length > 15) return null
        return t.toDoubleOrNull()?.takeIf { it.isFinite() }
    }

    /** 정수 칸용. 끝의 "원"과 쉼표를 떼고 읽으며, 15자를 넘으면 null. */
    fun parseNumber(value: String): Long? {
        // Whitespace is trimmed again after removing the suffix, so "1,000 원" reads as 1000.
        val t = value.trim().removeSuffix("원").replace(",", "").trim()
        if (t.isEmpty() || t.length > 15) return null
        return t.toLongOrNull()
    }

    fun parseDate(value: String): LocalDate? {
        // A year, month and day may be separated by -, . or /, and the separators may be mixed.
        // For example, "2026.1/5" is accepted.
        val m = Regex("""^\s*(\d{4})[-./](\d{1,2})[-./](\d{1,2})\s*$""").find(value) ?: return null
        // 없는 날짜(2월 30일 등)는 null
        return runCatching {
            LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
        }.getOrNull()
    }
}
