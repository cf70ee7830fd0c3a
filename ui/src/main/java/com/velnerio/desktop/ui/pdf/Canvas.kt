package com.velnerio.desktop.ui.pdf

import java.awt.Color

import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.apache.pdfbox.util.Matrix

/**
 * PDFBox content-stream 위에 얹은 좌표계 래퍼 — **top-left 원점, y 아래로 증가**. 엔진이 이 좌표계로만 그리게 해,
 * PDF 의 y 축 뒤집힘(높이 842)을 한곳에 가둔다.
 */
internal class Canvas(private val cs: PDPageContentStream, private val glyphs: GlyphForms) {
    /**
     * Page height 842 is fixed here, so every conversion assumes that page size.
     */
    private fun y(top: Float) = PdfPageBox.HEIGHT - top

    /** 글리프를 벡터로 그려 텍스트를 만들고, 같은 줄에 보이지 않는 텍스트 레이어(모드 Neither) 를 뒤에 깐다 —
     *  벡터가 시각을, 레이어가 선택·검색을 담당한다. */
    fun text(text: String, style: TextStyle, x: Float, baseline: Float) {
        if (text.isBlank()) return
        val scale = style.size / 1000f
        cs.setNonStrokingColor(Color(style.color, true))
        var cursor = x
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val advance = style.font.advance(cp) * scale
            // Spaces still advance the cursor but never draw a form, since their outline is empty.
            if (cp != ' '.code) {
                glyphs.form(style.font, cp)?.let { form ->
                    cs.saveGraphicsState()
                    // Glyph outlines are in 1000-unit em space, so scaling by size/1000 and
                    // translating to the cursor places each glyph at the baseline in PDF
                    // coordinates.
                    cs.transform(Matrix(scale, 0f, 0f, scale, cursor, y(baseline)))
                    cs.drawForm(form)
                    cs.restoreGraphicsState()
                }
            }
            // Letter spacing is a fraction of the font size; 0.05 at size 10 adds 0.5 after every
            // code point, including the last.
            cursor += advance + style.letterSpacing * style.size
            // Surrogate pairs take two chars, so the index advances by the code point's char count
            // rather than by one.
            i += Character.charCount(cp)
        }
        textLayer(text, style, x, baseline, cursor - x)
    }

    /** 드로잉과 같은 시작 좌표·끝 지점에 보이지 않는 레이어를 깐다. 그리는 너비로 가로 스케일을 맞춰 선택 범위가
     *  글자에 붙게 한다. 레이어 폰트가 글자를 못 싣는 빠짐은 그 글자만 `?` 로 대체한다 — 칸을 통째 선택 불가로 만들지 않는다. */
    private fun textLayer(text: String, style: TextStyle, x: Float, baseline: Float, drawnWidth: Float) {
        val font = style.textLayer ?: return
        // If the whole string cannot be encoded, each unencodable char is replaced individually so
        // the rest stays selectable.
        val shown: String = runCatching { font.encode(text); text }.getOrElse { tofu(text, font) }
        val natural = runCatching { font.getStringWidth(shown) / 1000f * style.size }.getOrDefault(0f)
        // A zero width (empty encoded text or a failed width lookup) would divide by zero in the
        // scaling below, so the layer is skipped.
        if (natural <= 0f) return
        cs.beginText()
        cs.setRenderingMode(RenderingMode.NEITHER)
        cs.setFont(font, style.size)
        // Stretches the invisible layer so its width equals the drawn glyph run; e.g. drawn 120
        // and natural 100 gives 120% scaling.
        cs.setHorizontalScaling(100f * drawnWidth / natural)
        cs.newLineAtOffset(x, y(baseline))
        cs.showText(shown)
        // Scaling and rendering mode persist in the content stream, so they are reset before later
        // text is drawn.
        cs.setHorizontalScaling(100f)
        cs.setRenderingMode(RenderingMode.FILL)
        cs.endText()
    }

    /**
     * Works per UTF-16 char, so each half of a surrogate pair is tested and replaced separately.
     */
    private fun tofu(text: String, font: PDFont): String = text.map { c ->
        if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?'
    }.joinToString("")

    /** [TextLayout] 를 (x, top) 에 그린다 — [from, to) 줄 범위만, 범위의 첫 줄이 top 에 오도록. */
    fun layout(layout: TextLayout, x: Float, top: Float, from: Int = 0, to: Int = layout.lineCount) {
        for (i in from until to) {
            val line = layout.lines[i]
            val ax = when {
                layout.alignRight -> x + layout.width - layout.style.width(line)
                layout.center -> x + (layout.width - layout.style.width(line)) / 2f
                else -> x
            }
            // Lines are positioned relative to from, so a partial range starts at top regardless
            // of its index in the layout.
            text(line, layout.style, ax, top + (i - from) * layout.lineHeight + layout.firstBaseline)
        }
    }

    fun fillRect(l: Float, t: Float, r: Float, b: Float, color: Int) {
        cs.setNonStrokingColor(Color(color, true))
        // Height is b - t and the origin is the bottom edge y(b), since PDF rectangles grow
        // upward.
        cs.addRect(l, y(b), r - l, b - t) // top-left 좌표를 PDF 높이 좌표로 (아래쪽 모서리 + 높이)
        cs.fill()
    }

    fun line(x1: Float, top: Float, x2: Float, color: Int, width: Float) {
        cs.setStrokingColor(Color(color, true))
        cs.setLineWidth(width)
        cs.moveTo(x1, y(top)); cs.lineTo(x2, y(top)); cs.stroke()
    }

    fun strokeRect(l: Float, t: Float, r: Float, b: Float, color: Int, width: Float) {
        cs.setStrokingColor(Color(color, true))
        cs.setLineWidth(width)
        cs.addRect(l, y(b), r - l, b - t)
        cs.stroke()
    }

    /** 모서리가 radii(top-left,top-right,bottom-right,bottom-left)인 둥근 사각 경로 — **top-left 좌표**(엔진이 쓰는 좌표).
     *  모서리는 큐빅 베지어로 원호를 근사한다(모서리마다 제어점 거리 = r×0.5523). 시계방향(화면 기준, y 아래) 순서로
     *  moveTo → 윗변 → 우상단 → … → 좌상단 → closePath. */
    private fun roundPath(l: Float, t: Float, r: Float, b: Float, radii: FloatArray) {
        // 0.5523 is the standard cubic Bezier control distance for a quarter circle, as a fraction
        // of the radius.
        val k = 0.5523f
        // Destructuring reads the first four elements; fewer than four throws.
        val (tl, tr, br, bl) = radii.toList()
        cs.moveTo(l + tl, y(t))                       // 윗변 시작(좌상단 안쪽)
        cs.lineTo(r - tr, y(t))                       // 윗변 → 우상단 안쪽
        if (tr > 0f) cs.curveTo(r - tr + tr * k, y(t), r, y(t + tr - tr * k), r, y(t + tr)) // 우상단 모서리
        cs.lineTo(r, y(b - br))                       // 우변 → 우하단 안쪽
        if (br > 0f) cs.curveTo(r, y(b - br + br * k), r - br + br * k, y(b), r - br, y(b)) // 우하단
        cs.lineTo(l + bl, y(b))                       // 아랫변 → 좌하단 안쪽
        if (bl > 0f) cs.curveTo(l + bl - bl * k, y(b), l, y(b - bl + bl * k), l, y(b - bl)) // 좌하단
        cs.lineTo(l, y(t + tl))                       // 좌변 → 좌상단 안쪽
        if (tl > 0f) cs.curveTo(l, y(t + tl - tl * k), l + tl - tl * k, y(t), l + tl, y(t)) // 좌상단
        cs.closePath()
    }

    /** 모서리별 반지름([radii] = top-left, top-right, bottom-right, bottom-left) 으로 둥근 사각을 채운다 — 베지어
     *  경로를 만들고 PDFBox fill 로 채운다. */
    fun fillRound(l: Float, t: Float, r: Float, b: Float, radii: FloatArray, color: Int) {
        cs.setNonStrokingColor(Color(color, true))
        roundPath(l, t, r, b, radii)
        cs.fill() // 비영(non-zero) 채움
    }

    /** 윤곽선 둥근 사각. 채움 없이 외곽만 stroke. */
    fun strokeRound(l: Float, t: Float, r: Float, b: Float, radius: Float, color: Int, width: Float) {
        cs.setStrokingColor(Color(color, true))
        cs.setLineWidth(width)
        roundPath(l, t, r, b, floatArrayOf(radius, radius, radius, radius))
        cs.stroke()
    }


    /** 이미지를 top-left (l,t) 기준 w×h 로 그린다 — 좌표계 뒤집힘은 엔진이 아니라 여기서 흡수. */
    fun image(image: PDImageXObject, l: Float, t: Float, w: Float, h: Float) {
        // drawImage anchors at the bottom-left, so the bottom edge t + h is flipped, not the top.
        cs.drawImage(image, l, y(t + h), w, h)
    }

}
