package com.velnerio.desktop.ui.pdf

import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfPalette
import com.velnerio.core.export.PdfTable
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.time.LocalDateTime
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.cos.COSNumber
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfBoxWriterTest {
    @Test
    fun contractPdfBreaksTableAcrossPagesAndRepeatsItsHeader() {
        val dir = Files.createTempDirectory("pdf").toFile()
        // These 64 bytes are not a decodable image. The writer must count them in failedImages and
        // still finish the PDF.
        val broken = dir.resolve("scan.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val spec = PdfDocumentSpec(
            title = "회원 계약서",
            subtitle = "홍길동 · 2024-03-01",
            footer = "예시모임",
            blocks = listOf(
                PdfBlock.Heading("계약 정보"),
                PdfBlock.KeyValues(listOf("이름" to "홍길동", "연락처" to "010-1234-5678", "금액" to "1,250,000원")),
                PdfBlock.Paragraph("메모: 첫 수업은 토요일 오전."),
                PdfBlock.Heading("결제 내역"),
                PdfBlock.Table(PdfTable(
                    headers = listOf("번호", "항목", "금액"),
                    rows = (1..90).map { listOf("$it", "레슨 $it 회차", "${it * 1000}원") },
                    totals = listOf("", "합계", "4,095,000원"),
                    weights = listOf(0.5f, 2f, 1f),
                    alignRight = setOf(2),
                )),
                PdfBlock.PageBreak,
                PdfBlock.Heading("계약서 사진"),
                PdfBlock.Image(broken, caption = "스캔본"),
            ),
        )
        val file = dir.resolve("contract.pdf")
        val result = PdfBoxWriter.write(spec, file, LocalDateTime.of(2024, 3, 1, 9, 30))

        assertEquals(1, result.failedImages)
        // Ninety rows need at least three pages, and PageBreak puts the image on its own page.
        assertTrue(result.pages >= 4, "pages ${result.pages}")
        Loader.loadPDF(file).use { doc ->
            assertEquals(result.pages, doc.numberOfPages)
            // The table's header band on every page that the table runs over, none on the image's page.
            val headerPages = doc.pages.map { PdfPalette.HEADER_FILL and 0xFFFFFF in it.fillColors() }
            // Only the final image page lacks the header band.
            assertEquals(List(result.pages - 1) { true } + false, headerPages)
            // Every page, the image page included, must show text drawn as glyph forms.
            assertTrue(doc.pages.all { it.glyphDraws() > 20 })
        }
        dir.deleteRecursively()
    }

    @Test
    fun scanCopyOfAPhotoChangedInPlaceHoldsOnlyTheNewImage() {
        val dir = Files.createTempDirectory("scan").toFile()
        val photo = dir.resolve("photo.bmp")
        val random = Random(1)
        val noisy = BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB)
        // Random noise compresses badly, so the plain image written later gives a much smaller
        // JPEG.
        for (x in 0 until 400) for (y in 0 until 400) noisy.setRGB(x, y, random.nextInt())
        ImageIO.write(noisy, "bmp", photo)
        val first = ImageFiles.forScan(photo, dir.resolve("small")).first
        // The same photo, now plain, gives a much shorter copy under the same name.
        ImageIO.write(BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "bmp", photo)
        val again = ImageFiles.forScan(photo, dir.resolve("small")).first
        assertEquals(first, again)
        val fresh = dir.resolve("fresh.jpg").also { ImageFiles.writeJpeg(ImageIO.read(photo), it) }
        // An equal length to a fresh encode shows the copy was rewritten, not reused from the
        // noisy run.
        assertEquals(fresh.length(), again?.length())
        dir.deleteRecursively()
    }
}

private fun PDPage.operators() = PDFStreamParser(this).parse()

/** The fill colours (0xRRGGBB, DeviceRGB `sc`) that the page's content sets. */
internal fun PDPage.fillColors(): List<Int> = operators().let { tokens ->
    tokens.indices.filter { (tokens[it] as? Operator)?.name == "sc" }.map { i ->
        (i - 3 until i).fold(0) { rgb, k -> rgb * 256 + Math.round((tokens[k] as COSNumber).floatValue() * 255) }
    }
}

/** Glyphs are drawn as forms, one `Do` each. */
internal fun PDPage.glyphDraws(): Int = operators().count { (it as? Operator)?.name == "Do" }

internal fun PDPage.images(): Int = resources.xObjectNames.count { resources.getXObject(it) is PDImageXObject }
