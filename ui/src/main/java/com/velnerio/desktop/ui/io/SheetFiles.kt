/*
 * Loads a file of at most MAX_BYTES into a SheetFile, choosing a parser by lowercased extension
 * and hashing the raw bytes. XLSX/XLSM go to XlsxReader; CSV, TSV and TXT become one sheet named
 * after the file, with empty fields as Empty and the rest as Text. Size or type errors come back
 * as a failed Result.
 */
package com.velnerio.desktop.ui.io

import java.io.File
import java.security.MessageDigest
import kotlin.io.extension
import kotlin.io.nameWithoutExtension
import kotlin.io.readBytes

object SheetFiles {
    const val MAX_BYTES = 20L * 1024 * 1024

    fun read(file: File): Result<SheetFile> = runCatching {
        // Checked before readBytes so an oversized file is never loaded.
        require(file.length() <= MAX_BYTES) { "파일이 너무 커요(20MB까지)." }
        val bytes = file.readBytes()
        val sha = sha256(bytes)
        val sheets: List<SheetData> = when (file.extension.lowercase()) {
            "xlsx", "xlsm" -> XlsxReader.read(bytes)
            "csv", "tsv", "txt" -> listOf(
                SheetData(
                    name = file.nameWithoutExtension,
                    rows = CsvReader.read(bytes).map { row ->
                        row.map { if (it.isEmpty()) SheetCell.Empty else SheetCell.Text(it) }
                    },
                ),
            )
            "xls" -> throw IllegalArgumentException(
                "옛 엑셀 파일(.xls)은 읽을 수 없어요. 엑셀에서 \"다른 이름으로 저장 → Excel 통합 문서(.xlsx)\"로 저장해 주세요.",
            )
            else -> throw IllegalArgumentException("엑셀(.xlsx)이나 CSV 파일만 가져올 수 있어요.")
        }
        SheetFile(fileName = file.name, sha256 = sha, sheets = sheets)
    }

    fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Two lowercase hex digits per byte, so 64 characters in all.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
