package com.velnerio.desktop.ui.pdf

/**
 * 페이지 좌표계 (pt).
 */
internal object PdfPageBox {

    // ── 페이지 ───────────────────────────────────────────────────────────────
    const val WIDTH = 595f // A4 세로
    const val HEIGHT = 842f

    /** 마진 (40pt). */
    const val MARGIN = 40f
    const val LEFT = MARGIN
    const val RIGHT = WIDTH - MARGIN
    /**
     * 555 − 40 = 515pt.
     */
    const val CONTENT_WIDTH = RIGHT - LEFT

    // ── 러닝 헤더 ────────────────────────────────────────────────────────────
    /** 러닝 헤더 높이 (26pt). */
    const val RUNNING_HEADER_HEIGHT = 26f
    /**
     * 842 − 40 − 26 = 776pt, the lowest y body content may reach.
     */
    const val CONTENT_BOTTOM = HEIGHT - MARGIN - RUNNING_HEADER_HEIGHT

    // ── 푸터 ─────────────────────────────────────────────────────────────────
    const val FOOTER_RULE_Y = 790f
    /**
     * The footer sits between CONTENT_BOTTOM (776) and the page edge, so body text never overlaps
     * it.
     */
    const val FOOTER_BASELINE = 805f

    /** 페이지 0 외에는 러닝 헤더 높이만큼 본문이 내려가 시작한다. */
    fun contentTop(pageIndex: Int): Float =
        MARGIN + if (pageIndex == 0) 0f else RUNNING_HEADER_HEIGHT

    /** 러닝 헤더가 있는 페이지(1 이후)의 본문 높이. */
    val fullPageHeight: Float get() = CONTENT_BOTTOM - contentTop(pageIndex = 1)
}
