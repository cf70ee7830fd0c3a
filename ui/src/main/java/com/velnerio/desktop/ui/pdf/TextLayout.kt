package com.velnerio.desktop.ui.pdf

/**
 * 감싸진 문단 하나. 줄마다 같은 [lineHeight]를 써서 `lines × lineHeight`가 곧 [height]다.
 */
internal class TextLayout(
    val lines: List<String>,
    val style: TextStyle,
    val width: Float,
    val lineHeight: Float,
    val alignRight: Boolean,
    val center: Boolean,
) {
    val lineCount: Int get() = lines.size
    /**
     * Lines never vary in height, so this is exact rather than measured.
     */
    val height: Float get() = lines.size * lineHeight
    /**
     * Covers lines from inclusive to exclusive; e.g. (2, 5) with 12pt lines gives 36pt.
     */
    fun heightOf(from: Int, to: Int): Float = (to - from) * lineHeight

    /** 첫 줄 baseline: 줄 높이 안에서 글꼴 상자를 세로 가운데에 둔다. */
    val firstBaseline: Float
        get() = style.ascent + (lineHeight - (style.ascent + style.descent)) / 2f
}
