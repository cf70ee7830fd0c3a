/*
 * Renders a PdfDocumentSpec to PDF with PDFBox. LayoutEngine turns the spec's blocks into a list
 * of drawing operations for each page, and each list is replayed onto its own A4 page between a
 * running header and a footer. The file overload wraps the stream version so that the target is
 * replaced only after a full write.
 */
package com.velnerio.desktop.ui.pdf

import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfLayoutRules
import java.io.File
import java.io.OutputStream
import java.time.LocalDateTime
import java.util.Calendar
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentInformation
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle

object PdfBoxWriter {

    fun write(spec: PdfDocumentSpec, out: OutputStream, now: LocalDateTime = LocalDateTime.now()): Result {
        PDDocument().use { doc ->
            val fonts = PdfFonts.load(doc)
            val styles = PdfStyles(fonts)

            // The image DPI depends on how many image blocks the document holds, as PdfLayoutRules
            // decides.
            val imageCount = spec.blocks.count { it is PdfBlock.Image }
            val layout = LayoutEngine(
                doc = doc,
                styles = styles,
                spec = spec,
                imageDpi = PdfLayoutRules.imageDpi(imageCount),
            )
            val pages = layout.build()
            val chrome = Chrome(styles, spec, now)
            val glyphs = GlyphForms(doc)

            pages.forEachIndexed { index, ops ->
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                PDPageContentStream(doc, page).use { cs ->
                    val canvas = Canvas(cs, glyphs)
                    // The first page has no running header; the footer is drawn last with a
                    // 1-based page number and the total, for example 2 of 5.
                    if (index > 0) chrome.runningHeader(canvas)
                    ops.forEach { it(canvas) }
                    chrome.footer(canvas, index + 1, pages.size)
                }
            }

            doc.documentInformation = PDDocumentInformation().apply {
                title = spec.title
                creator = "FLEX HELPER"
                setCreationDate(Calendar.getInstance())
            }
            // The stream is flushed but not closed, so the caller keeps ownership of it.
            doc.save(out)
            out.flush()
            return Result(pages.size, layout.failedImages)
        }
    }

    fun write(spec: PdfDocumentSpec, file: File, now: LocalDateTime = LocalDateTime.now()): Result {
        // Written to a side file first and then renamed over the target
        val temporary = File(file.absoluteFile.parentFile, file.name + ".part")
        val result = temporary.outputStream().buffered().use { write(spec, it, now) }
        if (file.exists()) file.delete()
        // If writing throws, the .part file is left behind and the target is untouched, since the
        // delete runs only after write returns.
        if (!temporary.renameTo(file)) error("rename failed")
        return result
    }

    data class Result(val pages: Int, val failedImages: Int)
}
