package com.velnerio.desktop.ui.pdf

import java.awt.Desktop
import java.awt.print.PrinterJob
import java.io.File

import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable

/** PDF 열기/인쇄. */
object PdfPrint {

    /** OS 프린트 다이얼로그를 띄워 출력. 취소 시 false. */
    fun print(file: File, jobName: String = "FLEX HELPER"): Boolean =
        Loader.loadPDF(file).use { doc ->
            val job = PrinterJob.getPrinterJob()
            job.jobName = jobName
            job.setPageable(PDFPageable(doc))
            // A cancelled dialog returns before print(), so nothing is sent to the printer.
            if (!job.printDialog()) return false else job.print()
            true
        }

    /** 기본 PDF 뷰어로 열기. 실패는 무시한다. */
    fun open(file: File) {
        // Exceptions and unsupported desktops are swallowed; the caller gets no signal.
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file) }
    }
}
