package com.velnerio.desktop.ui.pdf

import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfTable
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

class PdfBoxWriterTest {
    @Test
    fun contractPdfBreaksTableAcrossPagesAndKeepsText() {
        val dir = Files.createTempDirectory("pdf").toFile()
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
        assertTrue(result.pages >= 4, "pages ${result.pages}")
        Loader.loadPDF(file).use { doc ->
            assertEquals(result.pages, doc.numberOfPages)
            val text = PDFTextStripper().getText(doc)
            listOf("회원 계약서", "010-1234-5678", "레슨 90 회차", "4,095,000원", "예시모임", "생성일 2024-03-01 09:30")
                .forEach { assertTrue(it in text, it) }
            // table header repeated on the page where the table continues
            val page2 = PDFTextStripper().apply { startPage = 2; endPage = 2 }.getText(doc)
            assertTrue("항목" in page2 && "2 / ${result.pages}" in page2, page2)
        }
        dir.deleteRecursively()
    }
}
