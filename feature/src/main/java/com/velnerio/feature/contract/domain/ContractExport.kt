/*
 * Builds the PDF specs for a single contract and for a contract list, and names the exported file.
 * The payments and joinRoutes helpers format a record's choices in enum order for both documents.
 * Timestamps and the file-name fallback day are read in the Seoul zone.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.PdfBlock
import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.export.PdfTable
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 계약서 한 장·계약 목록의 PDF 내용과 파일 이름. */
object ContractExport {
    /**
     * Used both for footer stamps and for turning createdAt into a day in contractFileName.
     */
    private val zone = ZoneId.of("Asia/Seoul")
    private val stampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** 계약서 한 장: 칸들, 그 아래 스캔 그림. 서버에 스캔이 있는데 못 받았으면 그렇게 적는다. */
    fun contractPdf(record: ContractRecord, hasPhoto: Boolean, scanFile: File?): PdfDocumentSpec {
        val blocks = mutableListOf<PdfBlock>(
            PdfBlock.KeyValues(
                listOf(
                    "이름" to record.name,
                    "연락처" to KoreanFormat.phone(record.phoneDigits),
                    "계약일" to record.contractDate?.toString().orEmpty(),
                    "금액" to KoreanFormat.won(record.amount),
                    "결제방식" to payments(record),
                    "가입경로" to joinRoutes(record),
                    "특이사항" to record.notes,
                ),
            ),
        )
        // The image goes in only when the caller passes both the flag and a file. Otherwise, if
        // the record says a photo exists, a note is written instead. With neither, nothing is
        // added below the fields.
        if (hasPhoto && scanFile != null) {
            blocks += PdfBlock.Heading("계약서 스캔")
            blocks += PdfBlock.Image(scanFile)
        } else if (record.hasPhoto) {
            blocks += PdfBlock.Paragraph("스캔이 있지만 받지 못해 넣지 못했어요.")
        }
        // An edit stamp appears only when updatedAt is later than createdAt. Zero or negative
        // times are left out. With no parts, the footer is an empty string.
        val footer = listOfNotNull(
            stamp(record.createdAt)?.let { "작성 $it" },
            stamp(record.updatedAt)?.takeIf { record.updatedAt > record.createdAt }?.let { "고침 $it" },
            "AI로 읽음".takeIf { record.aiReadSource != null },
            "사람이 고침".takeIf { record.edited },
        ).joinToString(" · ")
        // Blank parts are dropped, so a record with no contract date shows only the name.
        return PdfDocumentSpec(
            title = "회원 계약서",
            subtitle = listOf(record.name, record.contractDate?.toString().orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
            footer = footer,
            blocks = blocks,
        )
    }

    /** 계약 목록 표. 머리에 기준일과 거른 조건, 끝 줄에 건수와 금액 합계. */
    fun listPdf(rows: List<ContractRecord>, today: LocalDate, filterNote: String?): PdfDocumentSpec {
        // The totals row counts every row and sums amounts with null as 0. The header, totals and
        // weights lists each have seven entries. Index 3 is the amount column. Newlines in notes
        // are flattened to keep each row on one line.
        val table = PdfTable(
            headers = listOf("계약일", "이름", "연락처", "금액(원)", "결제방식", "가입경로", "특이사항"),
            rows = rows.map { r ->
                listOf(
                    r.contractDate?.toString().orEmpty(),
                    r.name,
                    KoreanFormat.phone(r.phoneDigits),
                    r.amount?.let(KoreanFormat::number).orEmpty(),
                    payments(r),
                    joinRoutes(r),
                    r.notes.replace('\n', ' '),
                )
            },
            totals = listOf("합계", "${rows.size}건", "", KoreanFormat.number(rows.sumOf { it.amount ?: 0L }), "", "", ""),
            weights = listOf(1.35f, 1f, 1.6f, 1.4f, 1.6f, 1.05f, 1.5f),
            alignRight = setOf(3),
        )
        return PdfDocumentSpec(
            title = "회원 계약 목록",
            subtitle = listOfNotNull("$today 기준", filterNote?.takeIf { it.isNotBlank() }).joinToString(" · "),
            blocks = listOf(PdfBlock.Table(table)),
        )
    }

    /** 파일 이름으로 쓸 수 있는 "계약서_이름_날짜.ext". 날짜는 계약일, 없으면 작성일. */
    fun contractFileName(record: ContractRecord, ext: String): String {
        // Runs of path-unsafe characters and whitespace become one underscore, so "a b/c" gives
        // "a_b_c". Leading and trailing underscores or dots are trimmed, and an empty result
        // becomes 이름없음.
        val name = record.name.replace(Regex("""[\\/:*?"<>|\s]+"""), "_").trim('_', '.').ifEmpty { "이름없음" }
        // If there is no contract date and createdAt is not positive, the day is left out and the
        // name ends with the person's name.
        val day = record.contractDate
            ?: record.createdAt.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
        // The ISO day loses its dashes, so yyyy-MM-dd becomes yyyyMMdd.
        return listOfNotNull("계약서", name, day?.toString()?.replace("-", "")).joinToString("_") + ".$ext"
    }

    /**
     * A method with a stored amount shows its label followed by the formatted amount; one without
     * shows the label alone. Parts are joined with " + ".
     */
    private fun payments(r: ContractRecord): String =
        r.paymentMethods.sortedBy { it.ordinal }.joinToString(" + ") { m ->
            r.paymentAmounts[m]?.let { "${m.label} ${KoreanFormat.won(it)}" } ?: m.label
        }

    /**
     * OTHER shows its free text in parentheses when that text is not blank; otherwise it shows the
     * plain label.
     */
    private fun joinRoutes(r: ContractRecord): String =
        r.joinRoutes.sortedBy { it.ordinal }.joinToString(", ") { j ->
            if (j == JoinRoute.OTHER && !r.joinRouteOther.isNullOrBlank()) "기타(${r.joinRouteOther})" else j.label
        }

    /**
     * Zero, the default createdAt, is treated as unknown.
     */
    private fun stamp(millis: Long): String? =
        if (millis <= 0) null else stampFormat.format(Instant.ofEpochMilli(millis).atZone(zone))
}
