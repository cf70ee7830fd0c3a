package com.velnerio.desktop.ui.io

/** 가져온 파일 한 개(여러 시트 가능) + 출처 해시. */
data class SheetFile(
    val fileName: String,
    val sha256: String,
    val sheets: List<SheetData>,
)
