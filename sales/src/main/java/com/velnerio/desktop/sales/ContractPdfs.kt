/*
 * Turns DeskContract values into PDF specs by mapping each through ContractRecords.of and handing
 * the records to ContractExport, then renders a spec to a file through PdfBoxWriter on the IO
 * dispatcher. For a single contract, the result of scanFile feeds contract, where hasPhoto follows
 * the downloaded file, not photoId.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.export.PdfDocumentSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.desktop.ui.pdf.PdfBoxWriter
import com.velnerio.feature.contract.domain.ContractExport

import java.io.File
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 계약서 PDF 생성.
 *
 * 스캔본이 서버에 있으면 첨부에 포함한다.
 */
object ContractPdfs {

    // 본문 구성은 ContractExport 가 맡고, 이 객체는 레코드 변환과 PDF 백엔드(PdfBoxWriter) 지정만 담당.
    fun contract(c: DeskContract, scanFile: File?): PdfDocumentSpec =
        ContractExport.contractPdf(
            record = ContractRecords.of(c),
            hasPhoto = scanFile != null,
            scanFile = scanFile,
        )

    /**
     * Rows keep the input order; filterNote may be null.
     */
    fun list(
        contracts: List<DeskContract>,
        today: LocalDate,
        filterNote: String?,
    ): PdfDocumentSpec = ContractExport.listPdf(
        rows = contracts.map { ContractRecords.of(it) },
        today = today,
        filterNote = filterNote,
    )

    /**
     * The extension is passed without a dot.
     */
    fun contractFileName(c: DeskContract): String = ContractExport.contractFileName(
        ContractRecords.of(c),
        "pdf",
    )

    /** 스캔본을 서버에서 받아 JPEG 파일로 저장한다. 사진이 없거나 받지 못하면 null. */
    suspend fun scanFile(client: ServerClient, c: DeskContract, dir: File): File? {
        // Without photoId nothing is requested.
        val photoId = c.photoId ?: return null
        // Any result other than Ok yields null and writes no file.
        val bytes = (downloadScan(client, photoId) as? ServerResult.Ok<ByteArray>)?.value
            ?: return null
        return withContext(Dispatchers.IO) {
            dir.mkdirs()
            // The name uses at most the first 8 characters of photoId, and writeBytes replaces an
            // existing file of that name.
            val f = File(dir, "scan_${photoId.take(8)}.jpg")
            f.writeBytes(bytes)
            f
        }
    }

    /**
     * PdfBoxWriter.write runs on the IO dispatcher.
     */
    suspend fun write(spec: PdfDocumentSpec, file: File): PdfBoxWriter.Result =
        withContext(Dispatchers.IO) { PdfBoxWriter.write(spec, file) }
}
