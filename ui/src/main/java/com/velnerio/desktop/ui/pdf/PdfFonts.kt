package com.velnerio.desktop.ui.pdf

import java.awt.Font
import java.io.File

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType0Font

/**
 * 로드된 폰트 한 세트. [textLayer]는 윈도우 맑은 고딕을 문서에 올린 폰트로,
 * 파일이 없거나 로드에 실패하면 null 이다. → [PdfStyles] 참고.
 */
internal class PdfFonts(
    val regular: OutlineFont,
    val semibold: OutlineFont,
    val bold: OutlineFont,
    val textLayer: PDFont?,
) {

    companion object {
        /** 클래스패스 `/font/` 리소스의 Pretendard + 윈도우 폰트. 리소스가 없으면 맑은 고딕으로 대신한다. */
        fun load(doc: PDDocument): PdfFonts {
            // WINDIR may be unset, so the default Windows directory is assumed; on other systems
            // the file is simply absent.
            val windir = System.getenv("WINDIR") ?: "C:\\Windows"
            val malgun = File(windir, "Fonts\\malgun.ttf")
            // Any load failure, including a corrupt TTF, yields a null text layer rather than
            // aborting the document.
            val textLayer = runCatching {
                if (malgun.isFile) PDType0Font.load(doc, malgun) else null
            }.getOrNull()

            // Each weight falls back independently, so a missing semibold resource still leaves
            // Pretendard regular and bold in use.
            return PdfFonts(
                regular = OutlineFont("R", loadPretendard("pretendard_regular.otf") ?: Font("Malgun Gothic", Font.PLAIN, 1)),
                semibold = OutlineFont("S", loadPretendard("pretendard_semibold.otf") ?: Font("Malgun Gothic", Font.BOLD, 1)),
                bold = OutlineFont("B", loadPretendard("pretendard_bold.otf") ?: Font("Malgun Gothic", Font.BOLD, 1)),
                textLayer = textLayer,
            )
        }

        /**
         * Returns null both when the resource is missing and when parsing throws.
         */
        private fun loadPretendard(file: String): Font? = runCatching {
            PdfFonts::class.java.getResourceAsStream("/font/$file")?.use { Font.createFont(Font.TRUETYPE_FONT, it) }
        }.getOrNull()
    }
}
