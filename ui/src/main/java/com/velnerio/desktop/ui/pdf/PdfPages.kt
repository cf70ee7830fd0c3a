/*
 * Renders the first pages of a PDF to JPEG files in a directory, one file per page, lowering the
 * resolution where needed so the longer page edge stays within a pixel limit. The result lists the
 * written files and the document's full page count.
 */
package com.velnerio.desktop.ui.pdf

import java.io.File

import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * PDF → 고해상도 페이지 이미지(JPEG) 한 벌.
 *
 * 폭이 아니라 장변을 캡 삼는다.
 */
object PdfPages {

    const val DPI = 200f
    /** 장변 상한(px). */
    const val MAX_LONG_EDGE = 2400
    const val MAX_PAGES = 10

    data class Rendered(val images: List<File>, val pageCount: Int)

    fun render(pdf: File, dir: File, maxPages: Int = MAX_PAGES): Rendered {
        dir.mkdirs()
        Loader.loadPDF(pdf).use { doc ->
            val renderer = PDFRenderer(doc)
            val total = doc.numberOfPages
            val images = (0 until minOf(total, maxPages)).map { i ->
                val box = doc.getPage(i).mediaBox
                // The floor of 1pt keeps the division below from dividing by zero on an empty
                // media box.
                val longPt = maxOf(box.width, box.height).coerceAtLeast(1f)
                // For example, an 842pt edge gives 2400·72/842 ≈ 205, so 200 DPI is used, while a
                // 1191pt edge drops to about 145 DPI.
                val dpi = minOf(DPI, MAX_LONG_EDGE * 72f / longPt) // 장변이 MAX_LONG_EDGE px 를 넘지 않게
                val file = File(dir, "${pdf.nameWithoutExtension.take(40)}_p${i + 1}.jpg")
                ImageFiles.writeJpeg(renderer.renderImageWithDPI(i, dpi, ImageType.RGB), file)
                file
            }
            // The total counts every page, including those beyond maxPages that were not rendered.
            return Rendered(images, total)
        }
    }
}
