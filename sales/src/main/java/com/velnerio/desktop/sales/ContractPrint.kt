package com.velnerio.desktop.sales

import com.velnerio.desktop.ui.pdf.PdfPrint

import java.io.File

/** 계약서 PDF 인쇄. PdfPrint.print 로 위임. */
internal fun printContractPdf(file: File, contract: DeskContract): Boolean =
    PdfPrint.print(file, "계약서 " + contract.name)
