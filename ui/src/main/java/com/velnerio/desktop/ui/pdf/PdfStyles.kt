package com.velnerio.desktop.ui.pdf

import com.velnerio.core.export.PdfPalette

import org.apache.pdfbox.pdmodel.font.PDFont

/** 미리 만들어 둔 텍스트 스타일 모음. */
internal class PdfStyles(fonts: PdfFonts) {

    /**
     * Shared by every style, so a null text layer applies to all of them at once.
     */
    private val textLayer: PDFont? = fonts.textLayer

    // ── 라벨 ─────────────────────────────────────────────────────────────────
    /** 브랜드 라벨 (8.5pt · 600 · 0.18em). */
    val brandLabel = TextStyle(fonts.semibold, 8.5f, PdfPalette.ACCENT, 0.18f, textLayer)

    // ── 본문 ─────────────────────────────────────────────────────────────────
    /** 문서 제목 (22pt · 700). */
    val title = TextStyle(fonts.bold, 22f, PdfPalette.TEXT, textLayer = textLayer)
    /** 부제 (11pt). */
    val subtitle = TextStyle(fonts.regular, 11f, PdfPalette.TEXT_SECONDARY, textLayer = textLayer)

    /** 섹션 헤딩 (13.5pt · 700). */
    val heading = TextStyle(fonts.bold, 13.5f, PdfPalette.TEXT, textLayer = textLayer)

    /** 본문 (10.5pt). */
    val body = TextStyle(fonts.regular, 10.5f, PdfPalette.TEXT, textLayer = textLayer)
    /** KV 키 (9.5pt · 600 · secondary). */
    val kvKey = TextStyle(fonts.semibold, 9.5f, PdfPalette.TEXT_SECONDARY, textLayer = textLayer)
    /** KV 값 (10.5pt). */
    val kvValue = TextStyle(fonts.regular, 10.5f, PdfPalette.TEXT, textLayer = textLayer)

    // ── 표 ───────────────────────────────────────────────────────────────────
    /** 표 헤더 (9pt · 600 · header text). */
    val tableHeader = TextStyle(fonts.semibold, 9f, PdfPalette.HEADER_TEXT, textLayer = textLayer)
    /** 표 본문셀 (9.5pt). 표는 본문보다 한 단계 작다. */
    val tableCell = TextStyle(fonts.regular, 9.5f, PdfPalette.TEXT, textLayer = textLayer)
    /** 합계행 (9.5pt · 700). */
    val tableTotal = TextStyle(fonts.bold, 9.5f, PdfPalette.TEXT, textLayer = textLayer)
    /** 본문 캡션 (9.5pt · caption). */
    val muted = TextStyle(fonts.regular, 9.5f, PdfPalette.CAPTION, textLayer = textLayer)

    // ── 캡션 / 푸터 ──────────────────────────────────────────────────────────
    /** 캡션 (9pt · caption). */
    val caption = TextStyle(fonts.regular, 9f, PdfPalette.CAPTION, textLayer = textLayer)
    /** 푸터 (8pt). */
    val footer = TextStyle(fonts.regular, 8f, PdfPalette.CAPTION, textLayer = textLayer)
    /**
     * Emphasised footer text: 8pt semibold in the secondary colour, set apart from the plain
     * footer.
     */
    val footerStrong = TextStyle(fonts.semibold, 8f, PdfPalette.TEXT_SECONDARY, textLayer = textLayer)
    /** 러닝 헤더 (8.5pt · 600). */
    val runningHeader = TextStyle(fonts.semibold, 8.5f, PdfPalette.CAPTION, textLayer = textLayer)

    /** [text]를 [width]에 감싸고 고정 [lineMultiplier]로 배치한다. 기울임꼴 글꼴이 없어 [italic]은 쓰지 않는다. */
    fun layout(
        text: String,
        style: TextStyle,
        width: Float,
        lineMultiplier: Float = 1.2f,
        italic: Boolean = false,
        alignRight: Boolean = false,
        center: Boolean = false,
        maxLines: Int = Int.MAX_VALUE,
    ): TextLayout = TextLayout(
        TextWrap.lines(text, style, width, maxLines),
        style,
        width,
        style.lineHeight(lineMultiplier),
        alignRight,
        center,
    )
}
