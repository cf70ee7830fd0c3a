package com.velnerio.core.export

import java.io.File

/** PDF 문서 내용. 그리기는 데스크톱의 PdfBoxWriter 가 맡는다. */
data class PdfDocumentSpec(
    val title: String,
    val subtitle: String? = null,
    val footer: String = "",
    val blocks: List<PdfBlock>,
)

sealed class PdfBlock {
    data class Heading(val text: String) : PdfBlock()
    data class Paragraph(val text: String) : PdfBlock()
    data class KeyValues(val pairs: List<Pair<String, String>>) : PdfBlock()
    data class Table(val table: PdfTable) : PdfBlock()
    /** maxHeightPt 가 0 이하거나 NaN 이면 420pt */
    data class Image(val file: File, val caption: String? = null, val maxHeightPt: Float = Float.NaN) : PdfBlock()
    object PageBreak : PdfBlock()
}

/** weights: 컬럼 너비 비율(없거나 0 이하면 1), alignRight: 오른쪽 정렬할 컬럼 번호 */
data class PdfTable(
    val headers: List<String>,
    val rows: List<List<String>>,
    val totals: List<String>? = null,
    val weights: List<Float> = emptyList(),
    val alignRight: Set<Int> = emptySet(),
)

/** PDF 색 (0xAARRGGBB). 앱의 FlexColors 와 같은 톤. */
object PdfPalette {
    const val ACCENT = 0xFF3182F6.toInt()
    const val ACCENT_SOFT = 0xFFE8F3FF.toInt()
    const val HAIRLINE = 0xFFE5E8EB.toInt()
    const val OUTLINE = 0xFFD1D6DB.toInt()
    const val TEXT = 0xFF191F28.toInt()
    const val TEXT_SECONDARY = 0xFF4E5968.toInt()
    const val HEADER_TEXT = 0xFF333D4B.toInt()
    const val HEADER_FILL = 0xFFF2F4F6.toInt()
    const val CAPTION = 0xFF8B95A1.toInt()
    const val ZEBRA = 0xFFF9FAFB.toInt()
    const val PANEL = 0xFFF9FAFB.toInt()
}

object PdfLayoutRules {
    /** 다음 블록이 표·이미지가 아닐 때 제목 아래에 남아야 할 높이 (본문 두 줄 남짓) */
    private const val MIN_FOLLOW = 32f

    /**
     * 제목(needed)과 다음 블록의 시작(openingHeight)이 남은 자리에 함께 들어가지 않고,
     * 새 페이지에는 들어가면 제목을 다음 페이지로 넘긴다.
     */
    fun headingNeedsNewPage(needed: Float, openingHeight: Float?, remaining: Float, fullPageHeight: Float): Boolean {
        if (needed > remaining) return true
        val together = needed + (openingHeight ?: MIN_FOLLOW)
        return together > remaining && together <= fullPageHeight
    }

    /** 이미지 해상도: 보통 150dpi, 이미지가 많으면 파일 크기를 위해 낮춘다. */
    fun imageDpi(imageCount: Int): Float = when {
        imageCount <= 4 -> 150f
        imageCount <= 12 -> 120f
        else -> 96f
    }
}
