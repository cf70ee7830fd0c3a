package com.velnerio.desktop.ui.pdf

import java.awt.geom.PathIterator
import java.util.HashMap

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDFormContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject

/**
 * 글리프 윤곽을 PDF Form XObject 로 만들어 캐시하는 벡터 본문 표현기다. 윤곽은 y 를 뒤집어 넣고,
 * quadratic 곡선은 cubic(2/3점)으로 바꿔 Form XObject 로 들어간다.
 */
class GlyphForms(private val doc: PDDocument) {
    /**
     * Null values are cached too, so empty glyphs are not re-extracted.
     */
    private val forms = HashMap<String, PDFormXObject?>()

    /** font 의 codepoint cp 글리프를 PDF Form XObject 로 변환 — 좌표는 y 반전된 상태로 캐시해, Canvas 의 실제
     *  배치가 y 축 뒤집힘을 모르게 한다. 빈 윤곽(공백 등)은 null. 동일 글리프는 1회만 변환해 재사용한다. */
    fun form(font: OutlineFont, cp: Int): PDFormXObject? = forms.getOrPut("${font.id}:$cp") {
        val shape = font.outline(cp)
        val box = shape.bounds2D
        if (box.isEmpty) null else {
            val form = PDFormXObject(doc)
            // The box is padded by 2 on each side and uses -maxY because the outline is flipped;
            // this keeps anti-aliased edges from being clipped.
            form.bBox = PDRectangle(
                box.minX.toFloat() - 2f, (-box.maxY).toFloat() - 2f,
                box.width.toFloat() + 4f, box.height.toFloat() + 4f,
            )
            PDFormContentStream(form).use { cs ->
                // 경로를 y 반전해 옮기고, 윤곽의 winding 규칙대로 채운다.
                val path = shape.getPathIterator(null)
                val c = DoubleArray(6)
                // Tracks the current point, which the quadratic conversion needs as the curve's
                // start.
                var cx = 0.0; var cy = 0.0
                while (!path.isDone) {
                    when (path.currentSegment(c)) {
                        PathIterator.SEG_MOVETO -> { cs.moveTo(c[0].toFloat(), (-c[1]).toFloat()); cx = c[0]; cy = c[1] }
                        PathIterator.SEG_LINETO -> { cs.lineTo(c[0].toFloat(), (-c[1]).toFloat()); cx = c[0]; cy = c[1] }
                        PathIterator.SEG_QUADTO -> {
                            // A quadratic with control Q becomes a cubic with controls start +
                            // 2/3(Q - start) and end + 2/3(Q - end).
                            val k = 2.0 / 3.0
                            cs.curveTo(
                                (cx + k * (c[0] - cx)).toFloat(), (-(cy + k * (c[1] - cy))).toFloat(),
                                (c[2] + k * (c[0] - c[2])).toFloat(), (-(c[3] + k * (c[1] - c[3]))).toFloat(),
                                c[2].toFloat(), (-c[3]).toFloat(),
                            )
                            cx = c[2]; cy = c[3]
                        }
                        PathIterator.SEG_CUBICTO -> {
                            cs.curveTo(
                                c[0].toFloat(), (-c[1]).toFloat(), c[2].toFloat(), (-c[3]).toFloat(),
                                c[4].toFloat(), (-c[5]).toFloat(),
                            )
                            cx = c[4]; cy = c[5]
                        }
                        PathIterator.SEG_CLOSE -> cs.closePath()
                    }
                    path.next()
                }
                // Keeps the outline's own fill rule; otherwise the counters in glyphs like "O"
                // could fill solid.
                if (path.windingRule == PathIterator.WIND_EVEN_ODD) cs.fillEvenOdd() else cs.fill()
            }
            form
        }
    }
}
