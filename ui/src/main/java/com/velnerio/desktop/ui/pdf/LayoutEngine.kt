/*
 * Turns a PdfDocumentSpec into a list of pages, where each page is a list of deferred drawing
 * lambdas that take a Canvas. All measuring and page-breaking happens here, and painting happens
 * later when the caller replays each page's list. build() opens the first page and lays out the
 * title block. It then sends each block to a handler that measures text through PdfStyles.layout,
 * advances the shared cursor y, and calls newPage when content would pass
 * PdfPageBox.CONTENT_BOTTOM. Because y, pageTop and the current ops list are shared mutable state,
 * every handler copies y into a local before adding a lambda. Headings look one block ahead, and
 * image measurements are cached so that look-ahead is not repeated.
 */
package com.velnerio.desktop.ui.pdf

import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfLayoutRules
import com.velnerio.core.export.PdfPalette
import com.velnerio.core.export.PdfTable
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * PdfDocumentSpec을 페이지별 그리기 작업 목록(Canvas)으로 변환한다.
 */
internal class LayoutEngine(
    private val doc: PDDocument,
    private val styles: PdfStyles,
    private val spec: PdfDocumentSpec,
    private val imageDpi: Float,
) {
    /**
     * Each entry is one page's ops list. newPage adds the list object itself, so later appends to
     * ops land on the newest page.
     */
    private val pages = mutableListOf<List<(Canvas) -> Unit>>()
    /**
     * newPage reassigns this rather than clearing it, so earlier pages keep their own lists.
     */
    private var ops = mutableListOf<(Canvas) -> Unit>()
    /**
     * Vertical cursor in points, growing downward, since remaining is CONTENT_BOTTOM minus y.
     */
    private var y = 0f
    /**
     * Where content starts on the current page. newPage sets it from PdfPageBox.contentTop using
     * the page's zero-based index.
     */
    private var pageTop = 0f

    /**
     * Every block is laid out between this left edge and the content width.
     */
    private val left = PdfPageBox.LEFT
    private val width = PdfPageBox.CONTENT_WIDTH

    /** 불러오지 못해 자리표시로 대신 그린 이미지 수. */
    var failedImages = 0
        /**
         * Incremented once for each image that is drawn as a placeholder, whether the file could
         * not be read or the PDF image could not be built.
         */
        private set

    /**
     * Identifies which block the cached measure belongs to. It is compared by identity (===), so
     * an equal but distinct block is measured again.
     */
    private var measured: PdfBlock.Image? = null
    private var measure: ImageMeasure? = null

    /**
     * Can go negative after a line or row is forced onto a page it does not fit.
     */
    private val remaining get() = PdfPageBox.CONTENT_BOTTOM - y
    /**
     * A half-point tolerance, so float rounding still counts as being at the top of the page.
     */
    private val atPageTop get() = y <= pageTop + 0.5f

    /**
     * pages, y and the image cache are never reset, so each call appends to the same list it
     * returned before.
     */
    fun build(): List<List<(Canvas) -> Unit>> {
        newPage()
        titleBlock()

        // The index lets a heading see the block that follows it.
        spec.blocks.forEachIndexed { index, block ->
            when (block) {
                is PdfBlock.Heading -> heading(block.text, spec.blocks.getOrNull(index + 1))
                is PdfBlock.Paragraph -> paragraph(block.text)
                is PdfBlock.KeyValues -> keyValues(block.pairs)
                is PdfBlock.Table -> table(block.table)
                is PdfBlock.Image -> image(block)
                // A break at the top of a page is ignored, so consecutive breaks do not create
                // empty pages.
                PdfBlock.PageBreak -> if (!atPageTop) newPage()
            }
        }
        return pages
    }

    // ── 페이지/플로우 ─────────────────────────────────────────────────────

    private fun newPage() {
        ops = mutableListOf()
        pages.add(ops)
        // pages.size - 1 is the index of the page just added, which is 0 for the first page.
        pageTop = PdfPageBox.contentTop(pages.size - 1)
        y = pageTop
    }

    /**
     * Gap between blocks. It is skipped at the top of a page so no page starts with blank space.
     */
    private fun spaceBefore(amount: Float) {
        if (atPageTop) return
        y += amount
        // If the gap alone reaches the bottom, content starts on a fresh page instead.
        if (y >= PdfPageBox.CONTENT_BOTTOM) newPage()
    }

    // ── 블록 ──────────────────────────────────────────────────────────────

    private fun titleBlock() {
        // A 4pt accent bar sits at the left edge, and the text is indented 14pt from that edge.
        val accentWidth = 4f
        val indent = 14f
        val textLeft = left + indent
        val textWidth = width - indent

        // The brand line is fixed text, and a blank title falls back to the same text.
        val brand = styles.layout("FLEX HELPER", styles.brandLabel, textWidth, lineMultiplier = 1f)
        val title = styles.layout(spec.title.ifBlank { "FLEX HELPER" }, styles.title, textWidth,
            lineMultiplier = 1.1f)
        // A blank or whitespace-only subtitle becomes null, and its 5pt gap is then left out of
        // the bar height.
        val subtitle = spec.subtitle?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { styles.layout(it, styles.subtitle, textWidth, lineMultiplier = 1.25f) }
        val ruleOpacity = 0.75f

        val top = y
        // The bar stacks brand, a 5pt gap, title, and optionally a 5pt gap plus subtitle; for
        // example, heights 10, 24 and 15 give 10+5+24+5+15 = 59.
        val barHeight = brand.height + 5f + title.height +
            if (subtitle != null) 5f + subtitle.height else 0f
        // The rule sits 16pt below the bar, and a 1.5pt-thick, 36pt-long accent segment is drawn
        // over its left end.
        val ruleY = top + barHeight + 16f

        ops += { c ->
            c.fillRound(left, top + 1f, left + accentWidth, top + barHeight,
                floatArrayOf(2f, 2f, 2f, 2f), PdfPalette.ACCENT)
            c.layout(brand, textLeft, top)
            c.layout(title, textLeft, top + brand.height + 5f)
            if (subtitle != null) c.layout(subtitle, textLeft, top + brand.height + 5f + title.height + 5f)
            c.line(left, ruleY, left + width, PdfPalette.HAIRLINE, ruleOpacity)
            c.fillRect(left, ruleY - 0.75f, left + 36f, ruleY + 0.75f, PdfPalette.ACCENT)
        }
        // The title block never checks remaining, because build() always places it first on page
        // one.
        y = ruleY + 6f
    }

    /**
     * next is the following block in spec.blocks, or null at the end. It is used to keep the
     * heading together with what comes after it.
     */
    private fun heading(text: String, next: PdfBlock?) {
        val value = text.trim()
        // A blank heading draws nothing and adds no space.
        if (value.isEmpty()) return

        val layout = styles.layout(value, styles.heading, width, lineMultiplier = 1.15f)
        val accentGap = 4f
        val accentHeight = 2f
        // The heading's full height, not counting the 10pt added after it.
        val needed = layout.height + accentGap + accentHeight

        // This gap is skipped at the top of a page and can itself trigger a new page.
        spaceBefore(22f)

        // 고아 방지: 다음 블록의 첫 부분이 제목과 함께 남은 자리에 들어가지 않으면
        // 제목부터 다음 페이지로 넘긴다. 판정은 PdfLayoutRules가 한다.
        if (!atPageTop) {
            // This is null for blocks other than images and tables. PdfLayoutRules receives it
            // together with the heading height, the remaining space and the full page height.
            val openingHeight = openingHeight(next)
            if (PdfLayoutRules.headingNeedsNewPage(
                    needed,
                    openingHeight,
                    remaining,
                    PdfPageBox.fullPageHeight,
                )
            ) {
                newPage()
            }
        }

        val top = y
        ops += { c ->
            c.layout(layout, left, top)
            c.fillRect(left, top + layout.height + accentGap,
                left + 22f, top + layout.height + accentGap + accentHeight, PdfPalette.ACCENT)
        }
        // Leaves 10pt below the accent bar before the next block.
        y += needed + 10f
    }

    /**
     * 다음 블록을 시작하는 데 필요한 높이. 이미지와 표만 계산하고, 그 밖의 블록은 null이다.
     */
    private fun openingHeight(block: PdfBlock?): Float? = when (block) {
        is PdfBlock.Image -> {
            // measureImage caches this result, so image() for the same block reuses it, decoded
            // bitmap included.
            val measure = measureImage(block)
            // Includes the image's own leading space, because image() adds that space through
            // spaceBefore.
            IMAGE_SPACE_BEFORE + measure.boxHeight + measure.captionHeight
        }
        is PdfBlock.Table -> tableOpeningHeight(block.table)
        else -> null
    }

    private fun paragraph(text: String) {
        // A blank paragraph only adds vertical space.
        if (text.isBlank()) {
            spaceBefore(10f)
            return
        }
        // Only trailing whitespace is trimmed, so leading indentation is kept.
        val layout = styles.layout(text.trimEnd(), styles.body, width, lineMultiplier = 1.35f)
        spaceBefore(10f)
        flow(layout, left)
    }

    /** 여러 줄 입력을 페이지 경계에서 줄 단위로 나눠 그린다. */
    private fun flow(layout: TextLayout, x: Float) {
        // line is the first line not yet placed. Each pass places lines from line up to (but not
        // including) end on the current page.
        var line = 0
        while (line < layout.lineCount) {
            var end = line
            // Extends end while the lines from line through end still fit. heightOf(a, b) is
            // measured over lines a up to but not including b.
            while (end < layout.lineCount && layout.heightOf(line, end + 1) <= remaining) end++

            if (end == line) {
                // 한 줄도 못 들어간다 — 새로 쓸 페이지인 이상 억지로 넣는다
                if (!atPageTop) {
                    newPage()
                    continue
                }
                // At the top of a page a line that does not fit is placed anyway, so the loop
                // always moves forward.
                end = line + 1
            }

            // 여러 줄 문단의 첫 줄 하나만 페이지 끝에 남기지 않고
            // 문단을 다음 페이지로 넘긴다 (고아 줄 방지)
            if (line == 0 && end == 1 && layout.lineCount > 1 && !atPageTop) {
                // Only the paragraph's first chunk gets this check. For example, if one line of a
                // five-line paragraph fits, the page breaks and all five lines are tried again on
                // the new page.
                newPage()
                continue
            }

            // Copied into locals so the lambda captures this chunk's range and position, not later
            // values.
            val from = line
            val to = end
            val top = y
            ops += { c -> c.layout(layout, x, top, from, to) }
            y += layout.heightOf(from, to)
            line = end

            // If lines remain, the page is full, so placement continues on a new page.
            if (line < layout.lineCount) newPage()
        }
    }

    /**
     * Rows that fit on a page are drawn whole. A row taller than a page has its value split line
     * by line across pages.
     */
    private fun keyValues(pairs: List<Pair<String, String>>) {
        if (pairs.isEmpty()) return
        spaceBefore(12f)

        val indent = 2f
        val vPad = 8f
        val keyGap = 16f
        // Measures the widest key line in the key style, so a multi-line key counts its longest
        // line.
        val maxKey = pairs.maxOf { (key, _) ->
            key.lines().maxOfOrNull { styles.kvKey.width(it) } ?: 0f
        }
        // The key column is clamped between 56pt and 34% of the content width; for example, a 40pt
        // key gives 56, and a 300pt key on a 500pt width gives 170.
        val keyWidth = (maxKey + 2f).coerceIn(56f, width * 0.34f)
        val valueX = left + indent + keyWidth + keyGap
        // The value column takes what is left after the indent on both sides, the key column and
        // the 16pt gap.
        val valueWidth = width - indent * 2 - keyWidth - keyGap

        // Becomes true after every page change, so each page's part of the list starts with a top
        // rule.
        var firstOnPage = true
        pairs.forEach { (key, value) ->
            val keyLayout = styles.layout(key.ifBlank { " " }, styles.kvKey, keyWidth, lineMultiplier = 1.2f)
            val valueLayout = styles.layout(value.ifBlank { "-" }, styles.kvValue, valueWidth,
                lineMultiplier = 1.3f)
            // 키와 값의 첫 기준선을 맞추기 위한 세로 어긋남
            val verticalShift = valueLayout.firstBaseline - keyLayout.firstBaseline
            // Whichever side is pushed down adds the shift to its height; for example, baselines 9
            // and 11 give a shift of 2, so the key drops 2pt and the row is max(keyH+2, valueH) +
            // 16.
            val rowHeight = max(keyLayout.height + max(verticalShift, 0f),
                valueLayout.height + max(-verticalShift, 0f)) + vPad * 2

            // Compared against a full page minus 2pt rather than remaining, so only rows that
            // could never fit on any page are split.
            if (rowHeight > PdfPageBox.fullPageHeight - 2f) {
                // 행 하나가 한 페이지를 넘으면 값을 줄 단위로 나누고, 키는 첫 조각에만 그린다.
                var start = 0
                var first = true
                while (start < valueLayout.lineCount) {
                    // Each segment is padded above and below, so the line budget leaves that
                    // padding out.
                    val budget = remaining - vPad * 2
                    var end = start
                    while (end < valueLayout.lineCount &&
                        valueLayout.heightOf(start, end + 1) <= budget) end++
                    if (end == start) {
                        if (!atPageTop) {
                            newPage()
                            firstOnPage = true
                            continue
                        }
                        // At the top of a page one line is forced in so the loop moves forward.
                        end = start + 1
                    }
                    if (firstOnPage) topRule()
                    firstOnPage = false

                    val from = start
                    val to = end
                    val top = y
                    val segmentHeight = valueLayout.heightOf(from, to) + vPad * 2
                    // The key is drawn only with the first segment. Split value segments start at
                    // top + vPad with no baseline shift.
                    val drawKey = first
                    ops += { c ->
                        if (drawKey) {
                            c.layout(keyLayout, left + indent, top + vPad + max(verticalShift, 0f))
                        }
                        c.layout(valueLayout, valueX, top + vPad, from, to)
                        c.line(left, top + segmentHeight, left + width, PdfPalette.HAIRLINE, 0.6f)
                    }
                    y += segmentHeight
                    first = false
                    start = end
                    if (start < valueLayout.lineCount) {
                        newPage()
                        firstOnPage = true
                    }
                }
                // Skips the normal single-row path for this pair.
                return@forEach
            }

            // A row that fits a page but not the remaining space moves to a new page. At the top
            // of a page it is placed as it is.
            if (rowHeight > remaining) {
                if (!atPageTop) {
                    newPage()
                    firstOnPage = true
                }
            }

            if (firstOnPage) topRule()
            firstOnPage = false

            val top = y
            ops += { c ->
                c.layout(keyLayout, left + indent, top + vPad + max(verticalShift, 0f))
                c.layout(valueLayout, valueX, top + vPad + max(-verticalShift, 0f))
                c.line(left, top + rowHeight, left + width, PdfPalette.HAIRLINE, 0.6f)
            }
            y += rowHeight
        }
    }

    /**
     * Holds each column's width and left edge. x[i] is left plus the sum of the preceding widths.
     */
    private class Columns(val count: Int, val widths: List<Float>, val x: FloatArray)

    private fun buildColumns(table: PdfTable): Columns? {
        /**
         * The column count comes from the headers if there are any; otherwise it is the larger of
         * the longest row and the totals row.
         */
        val count = table.headers.size.takeIf { it > 0 } ?: maxOf(
            table.rows.maxOfOrNull { it.size } ?: 0,
            table.totals?.size ?: 0,
        )
        /**
         * With no columns nothing is drawn, and tableOpeningHeight returns null.
         */
        if (count == 0) return null

        /**
         * A missing, non-finite or non-positive weight counts as 1.
         */
        val weights = List(count) { i -> table.weights.getOrNull(i)?.takeIf { it.isFinite() && it > 0f } ?: 1f }
        val totalWeight = weights.sum()
        /**
         * Widths are proportional to the weights and add up to the content width; for example,
         * weights 2, 1, 1 on 400pt give 200, 100 and 100, with x at left, left+200 and left+300.
         */
        val widths = weights.map { width * it / totalWeight }
        val x = FloatArray(count)
        var cursor = left
        for (i in 0 until count) {
            x[i] = cursor
            cursor += widths[i]
        }
        return Columns(count, widths, x)
    }

    /**
     * Always returns exactly count layouts. Missing cells become empty text, cells past count are
     * dropped, and text is capped at TABLE_MAX_CELL_LINES lines.
     */
    private fun cells(
        table: PdfTable,
        columns: Columns,
        cells: List<String>,
        style: TextStyle,
    ): List<TextLayout> = List(columns.count) { i ->
        styles.layout(
            cells.getOrNull(i) ?: "",
            style,
            columns.widths[i] - TABLE_PAD_X * 2,
            lineMultiplier = 1.2f,
            alignRight = i in table.alignRight,
            maxLines = TABLE_MAX_CELL_LINES,
        )
    }

    /**
     * The tallest cell plus padding above and below, but at least minHeight; for example, a 14pt
     * cell gives 14+11 = 25, which beats the 21pt minimum.
     */
    private fun rowHeight(layouts: List<TextLayout>, minHeight: Float): Float =
        max(layouts.maxOf { it.height } + TABLE_PAD_Y * 2, minHeight)

    /**
     * 표를 시작하는 데 필요한 높이: 앞 여백, 머리줄, 첫 행.
     */
    private fun tableOpeningHeight(table: PdfTable): Float? {
        // Uses the same measuring as table(), so the heading's keep-with-next decision matches
        // where the table actually starts.
        val columns = buildColumns(table) ?: return null
        val headerH = if (table.headers.isNotEmpty())
            rowHeight(cells(table, columns, table.headers, styles.tableHeader), TABLE_HEADER_MIN_HEIGHT) else 0f
        val firstRowH = table.rows.firstOrNull()?.let { row ->
            rowHeight(cells(table, columns, row, styles.tableCell), TABLE_ROW_MIN_HEIGHT)
        } ?: TABLE_EMPTY_FIRST_ROW_HEIGHT
        return TABLE_SPACE_BEFORE + headerH + firstRowH
    }

    private fun table(table: PdfTable) {
        val columns = buildColumns(table) ?: return

        val headerLayouts = if (table.headers.isNotEmpty())
            cells(table, columns, table.headers, styles.tableHeader) else null
        val headerH = headerLayouts?.let { rowHeight(it, TABLE_HEADER_MIN_HEIGHT) } ?: 0f

        // Every row is measured up front, so the first row's height is known before anything is
        // placed.
        val rowLayouts = table.rows.map { cells(table, columns, it, styles.tableCell) }
        val rowHeights = rowLayouts.map { rowHeight(it, TABLE_ROW_MIN_HEIGHT) }

        spaceBefore(TABLE_SPACE_BEFORE)
        // 머리줄과 첫 행이 함께 들어가지 않으면 다음 페이지에서 시작한다
        val firstHeight = rowHeights.firstOrNull() ?: TABLE_EMPTY_FIRST_ROW_HEIGHT
        // Keeps the header together with the first row (or the space reserved for an empty table).
        if (headerH + firstHeight > remaining && !atPageTop) newPage()

        // A local function so the header can be repeated on each continuation page. It reads y
        // when called and does nothing for a table without headers.
        fun drawHeader() {
            if (headerLayouts == null) return
            val top = y
            ops += { c ->
                c.fillRound(left, top, left + width, top + headerH,
                    floatArrayOf(5f, 5f, 0f, 0f), PdfPalette.HEADER_FILL)
                headerLayouts.forEachIndexed { i, layout ->
                    c.layout(layout, columns.x[i] + TABLE_PAD_X, top + (headerH - layout.height) / 2f)
                }
            }
            y += headerH
        }
        drawHeader()

        rowLayouts.forEachIndexed { index, layouts ->
            val h = rowHeights[index]

            // Rows are never split. A row that does not fit moves whole to a new page, and the
            // header is drawn again there.
            if (h > remaining) {
                newPage()
                drawHeader()
            }

            val top = y
            // The second, fourth and later even-numbered rows get the zebra fill.
            val zebra = index % 2 == 1
            ops += { c ->
                if (zebra) c.fillRect(left, top, left + width, top + h, PdfPalette.ZEBRA)
                layouts.forEachIndexed { i, layout ->
                    c.layout(layout, columns.x[i] + TABLE_PAD_X, top + TABLE_PAD_Y)
                }
                c.line(left, top + h, left + width, PdfPalette.HAIRLINE, 0.6f)
            }
            y += h
        }

        // The notice is drawn only when the table has neither rows nor totals.
        if (table.rows.isEmpty() && table.totals == null) {
            val notice = styles.layout("표시할 내용이 없어요", styles.muted, width - TABLE_PAD_X * 2,
                italic = true)
            // Adds 8pt of padding above and below the notice.
            val h = notice.height + 16f
            if (h > remaining) {
                newPage()
                drawHeader()
            }
            val top = y
            ops += { c ->
                c.fillRect(left, top, left + width, top + h, PdfPalette.PANEL)
                c.layout(notice, left + TABLE_PAD_X, top + 8f)
                c.line(left, top + h, left + width, PdfPalette.HAIRLINE, 0.6f)
            }
            y += h
        }

        table.totals?.let { totals ->
            val layouts = cells(table, columns, totals, styles.tableTotal)
            // The totals row has a minimum height one point below the header's minimum.
            val h = rowHeight(layouts, TABLE_HEADER_MIN_HEIGHT - 1f)
            if (h > remaining) {
                newPage()
                drawHeader()
            }
            val top = y
            ops += { c ->
                c.fillRect(left, top, left + width, top + h, PdfPalette.ACCENT_SOFT)
                c.line(left, top, left + width, PdfPalette.ACCENT, 1f)
                layouts.forEachIndexed { i, layout ->
                    c.layout(layout, columns.x[i] + TABLE_PAD_X, top + TABLE_PAD_Y)
                }
                c.line(left, top + h, left + width, PdfPalette.OUTLINE, 0.6f)
            }
            y += h
        }
    }

    /**
     * captionHeight already includes the 8pt caption gap. A null image means a placeholder box of
     * IMAGE_PLACEHOLDER_HEIGHT is drawn.
     */
    private class ImageMeasure(
        val caption: TextLayout?,
        val captionHeight: Float,
        val image: BufferedImage?,
        val boxWidth: Float,
        val boxHeight: Float,
    )

    /** 이미지 블록의 자리를 잰다. 같은 블록을 연달아 재면 앞의 결과를 다시 쓴다. */
    private fun measureImage(block: PdfBlock.Image): ImageMeasure {
        /**
         * Only the most recently measured block is cached.
         */
        measure?.let { if (measured === block) return it }

        val caption = block.caption?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { styles.layout(it, styles.caption, width, lineMultiplier = 1.25f, italic = true) }
        val captionGap = 8f
        val reserved = caption?.let { it.height + captionGap } ?: 0f

        /**
         * A missing file or a read exception becomes null, and so does an unsupported format,
         * because ImageIO.read returns null for it.
         */
        val bitmap = runCatching {
            if (block.file.isFile) ImageIO.read(block.file) else null
        }.getOrNull()

        val result = if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
            // The height cap is the block's own maximum if it is finite and positive, otherwise
            // 420, and never more than a full page minus the caption, so the image and caption can
            // share a page.
            val maxHeight = min(block.maxHeightPt.takeIf { it.isFinite() && it > 0f } ?: 420f,
                PdfPageBox.fullPageHeight - reserved)
            // Fits to full width, then shrinks both sides if too tall; for example, a 1000x2000
            // image on a 500pt width becomes 500x1000, and a 420 cap makes it 210x420.
            val aspect = bitmap.height.toFloat() / bitmap.width
            var boxWidth = width
            var boxHeight = boxWidth * aspect
            if (boxHeight > maxHeight) {
                boxHeight = maxHeight
                boxWidth = boxHeight / aspect
            }
            ImageMeasure(caption, reserved, bitmap, boxWidth, boxHeight)
        } else {
            ImageMeasure(caption, reserved, null, width, IMAGE_PLACEHOLDER_HEIGHT)
        }
        measured = block
        measure = result
        return result
    }

    private fun image(block: PdfBlock.Image) {
        spaceBefore(IMAGE_SPACE_BEFORE)

        val m = measureImage(block)
        val bitmap = m.image

        if (bitmap == null) {
            if (m.boxHeight + m.captionHeight > remaining && !atPageTop) newPage()

            val top = y
            val note = styles.layout("이미지를 불러올 수 없어요", styles.muted, width, italic = true)
            // Counted at layout time, not when the lambda is drawn.
            failedImages++
            ops += { c ->
                placeholder(c, left, top, left + width, top + m.boxHeight, note)
            }
            y += m.boxHeight
        } else {
            if (m.boxHeight + m.captionHeight > remaining && !atPageTop) newPage()

            // Centers the image when it is narrower than the content width.
            val drawLeft = left + (width - m.boxWidth) / 2f
            val top = y

            // 이미지를 해석/압축하는 일이 터져도 해당 도형만 비게 되도록,
            // 실패를 ops가 쌓이기 전인 여기서 잡는다
            val xImage = runCatching { printImage(bitmap, m.boxWidth, m.boxHeight) }.getOrNull()
            // The lambda below then draws a placeholder in the image's box.
            if (xImage == null) failedImages++

            ops += { c ->
                if (xImage == null) {
                    placeholder(c, drawLeft, top, drawLeft + m.boxWidth, top + m.boxHeight,
                        styles.layout("이미지를 불러올 수 없어요", styles.muted,
                            width, italic = true))
                } else {
                    c.image(xImage, drawLeft, top, m.boxWidth, m.boxHeight)
                    c.strokeRect(drawLeft, top, drawLeft + m.boxWidth, top + m.boxHeight,
                        PdfPalette.OUTLINE, 0.75f)
                }
            }
            y += m.boxHeight
        }

        m.caption?.let {
            // This 8pt gap matches the captionGap reserved in measureImage.
            val captionTop = y + 8f
            ops += { c -> c.layout(it, left, captionTop) }
            y = captionTop + it.height
        }
    }

    /** 인쇄 해상도에 맞춰 줄인 뒤 PDF 이미지로 만든다. 원본보다 크게 키우지는 않는다. */
    private fun printImage(source: BufferedImage, widthPt: Float, heightPt: Float): PDImageXObject {
        // PDF points are 1/72 inch, so this converts points to pixels; for example, 500pt at 300
        // dpi is about 2083 pixels, capped at the source width.
        val scale = imageDpi / 72f
        val targetWidth = (widthPt * scale).roundToInt().coerceAtLeast(1).coerceAtMost(source.width)
        val targetHeight = (heightPt * scale).roundToInt().coerceAtLeast(1).coerceAtMost(source.height)

        val alpha = source.colorModel.hasAlpha()
        // The source is used unchanged only when no resizing is needed and it has no alpha. Images
        // with alpha are always redrawn into an ARGB buffer.
        val image = if (targetWidth == source.width && targetHeight == source.height && !alpha) {
            source
        } else {
            val resized = BufferedImage(targetWidth, targetHeight,
                if (alpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
            val g = resized.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(source, 0, 0, targetWidth, targetHeight, null)
            g.dispose()
            resized
        }
        // 알파 채널이 있는 그림은 무손실로, 나머지는 JPEG(품질 0.88)로 넣는다
        return if (alpha) LosslessFactory.createFromImage(doc, image)
        else JPEGFactory.createFromImage(doc, image, 0.88f)
    }

    /**
     * Draws a rounded panel with the note centered horizontally and vertically.
     */
    private fun placeholder(c: Canvas, l: Float, t: Float, r: Float, b: Float, note: TextLayout) {
        c.fillRound(l, t, r, b, floatArrayOf(8f, 8f, 8f, 8f), PdfPalette.PANEL)
        c.strokeRound(l, t, r, b, 8f, PdfPalette.HAIRLINE, 0.75f)
        c.layout(note, l + ((r - l) - note.width) / 2f, (t + b) / 2f - note.height / 2f)
    }

    private fun topRule() {
        // Captures the current y. Because y is not advanced, the rule sits on the top edge of the
        // row drawn next.
        val y = this.y
        ops += { c -> c.line(left, y, left + width, PdfPalette.OUTLINE, 1f) }
    }

    private companion object {
        /** 표 앞 여백. */
        const val TABLE_SPACE_BEFORE = 12f
        /** 이미지 앞 여백. */
        const val IMAGE_SPACE_BEFORE = 14f
        /** 불러오지 못한 이미지 자리표시의 높이. */
        const val IMAGE_PLACEHOLDER_HEIGHT = 120f
        /** 표 칸 하나에 그리는 최대 줄 수. */
        const val TABLE_MAX_CELL_LINES = 36
        /**
         * Subtracted from both sides of each column width and added to each cell's x.
         */
        const val TABLE_PAD_X = 6f
        /**
         * Added above and below the cell text when computing row height.
         */
        const val TABLE_PAD_Y = 5.5f
        const val TABLE_HEADER_MIN_HEIGHT = 24f
        const val TABLE_ROW_MIN_HEIGHT = 21f

        /** 행이 없는 표에서 첫 행 자리로 잡는 높이. */
        const val TABLE_EMPTY_FIRST_ROW_HEIGHT = 28f
    }
}
