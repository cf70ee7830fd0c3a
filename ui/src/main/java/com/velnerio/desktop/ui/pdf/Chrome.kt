package com.velnerio.desktop.ui.pdf

import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfPalette

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** 러닝 헤드 + 페이지 번호 — 엔진이 전부 같은 모양이어야 하는 부분이라 여기서 한 번만 그린다.
 *  문구(제목·푸터)는 `PdfDocumentSpec` 이 준다. */
internal class Chrome(
    private val styles: PdfStyles,
    private val spec: PdfDocumentSpec,
    now: LocalDateTime,
) {
    /** 생성 시각은 생성자에서 한 번만 정해, 모든 페이지에 같은 값이 찍힌다. */
    private val generated = "생성일 " + now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    /** 러닝 헤드 + 액센트 hairline. 문서 제목이 없으면 제품명으로 대신한다. */
    fun runningHeader(c: Canvas) {
        // Blank and whitespace-only titles both fall back to the product name.
        val title = spec.title.ifBlank { "FLEX HELPER" }
        val label = TextWrap.ellipsize(title, styles.runningHeader, PdfPageBox.CONTENT_WIDTH)
        c.text(label, styles.runningHeader, PdfPageBox.LEFT, 48f)
        val ruleY = 55f
        c.line(PdfPageBox.LEFT, ruleY, PdfPageBox.RIGHT, PdfPalette.HAIRLINE, 0.6f)
        // Accent bar is 1.5 thick, centered on the hairline, spanning x 40 to 76.
        c.fillRect(PdfPageBox.LEFT, ruleY - 0.75f, 76f, ruleY + 0.75f, PdfPalette.ACCENT)
    }

    /** 푸터. 페이지 번호는 오른쪽 끝, 생성일은 가운데, 문서 푸터 문구는 왼쪽에 남는 폭만큼 줄여 그린다. */
    fun footer(c: Canvas, page: Int, pages: Int) {
        c.line(PdfPageBox.LEFT, PdfPageBox.FOOTER_RULE_Y, PdfPageBox.RIGHT, PdfPalette.HAIRLINE, 0.6f)
        val base = PdfPageBox.FOOTER_BASELINE

        val pageTxt = "$page / $pages"
        // Right-aligned by subtracting the measured width from the 555 right margin.
        c.text(pageTxt, styles.footerStrong, PdfPageBox.RIGHT - styles.footerStrong.width(pageTxt), base)

        val dateW = styles.footer.width(generated)
        // Centered in the 515 content width starting at 40.
        c.text(generated, styles.footer, PdfPageBox.LEFT + (PdfPageBox.CONTENT_WIDTH - dateW) / 2f, base)

        val foot = spec.footer.trim()
        if (foot.isNotEmpty()) {
            // Space left of the centered date minus a 12 gap; e.g. date width 91 gives
            // (515-91)/2-12 = 200.
            val room = (PdfPageBox.CONTENT_WIDTH - dateW) / 2f - 12f
            c.text(
                TextWrap.ellipsize(foot, styles.footerStrong, room),
                styles.footerStrong, PdfPageBox.LEFT, base,
            )
        }
    }
}
