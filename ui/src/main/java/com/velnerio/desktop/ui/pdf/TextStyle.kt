package com.velnerio.desktop.ui.pdf

import org.apache.pdfbox.pdmodel.font.PDFont

/**
 * A renderable text style = outline font + size + colour. Also measures
 * widths and coerces strings to what the font can draw.
 */
class TextStyle(
    val font: OutlineFont,
    val size: Float,
    val color: Int,
    /** Extra per-character spacing, scaled by [size]. */
    val letterSpacing: Float = 0f,
    /** Optional PDF font for this style; null when none is set. */
    val textLayer: PDFont? = null,
) {
    /**
     * Font metrics are in 1000-unit em space; e.g. ascent 800 at size 12 gives 9.6 points.
     */
    val ascent: Float = font.ascent / 1000f * size
    val descent: Float = font.descent / 1000f * size

    /**
     * Sums ascent and descent, so descent is expected as a positive distance here.
     */
    fun lineHeight(multiplier: Float): Float = (ascent + descent) * multiplier

    /** Coerce to codepoints the font can draw; tabs become spaces; anything else
     *  the font cannot draw is replaced with "?". */
    fun safe(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Walks by code point so surrogate pairs are checked and copied as one character.
            val ch = text.codePointAt(i)
            when {
                ch == '\t'.code -> out.append(' ')
                // A space is always kept even when the font reports it cannot draw it.
                ch == ' '.code || font.canDraw(ch) -> out.appendCodePoint(ch)
                else -> out.append('?')
            }
            i += Character.charCount(ch)
        }
        return out.toString()
    }

    /** Advance width in points, including [letterSpacing]. */
    fun width(text: String): Float {
        var units = 0f
        var n = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            units += font.advance(cp)
            ++n
            i += Character.charCount(cp)
        }
        // Spacing is added once per code point, trailing one included: "ab" at size 10, spacing
        // 0.1 adds 2 points.
        return units / 1000f * size + letterSpacing * size * n
    }
}
