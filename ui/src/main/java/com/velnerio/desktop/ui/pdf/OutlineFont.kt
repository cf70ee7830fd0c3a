/*
 * Wraps an AWT font scaled to 1000 units per em, so glyph advances, outlines and line metrics come
 * out in that unit. It also caches, per code point, whether the font can draw that code point and
 * how wide its glyph is.
 */
package com.velnerio.desktop.ui.pdf

import java.awt.Font
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.font.LineMetrics

class OutlineFont(
    val id: String,
    base: Font,
) {

    val awt: Font = base.deriveFont(UNITS)
    private val frc = FontRenderContext(null, true, true)
    private val advances = HashMap<Int, Float>()
    private val drawable = HashMap<Int, Boolean>()

    // Sample text mixes Hangul and Latin so the metrics cover both scripts
    private val metrics: LineMetrics = awt.getLineMetrics("가Ag", frc)
    val ascent: Float = metrics.ascent
    val descent: Float = metrics.descent

    val name: String get() = awt.fontName

    fun canDraw(cp: Int): Boolean = drawable.getOrPut(cp) { awt.canDisplay(cp) }

    fun advance(cp: Int): Float = advances.getOrPut(cp) {
        awt.createGlyphVector(frc, String(Character.toChars(cp))).getGlyphMetrics(0).advance
    }

    /**
     * Outlines are rebuilt on every call, unlike advances, which are cached.
     */
    fun outline(cp: Int): Shape =
        awt.createGlyphVector(frc, String(Character.toChars(cp))).outline

    companion object {
        const val UNITS = 1000f
    }
}
