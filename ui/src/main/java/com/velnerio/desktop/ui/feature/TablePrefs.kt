package com.velnerio.desktop.ui.feature

/**
 * 표별 열 너비 저장소 (열 id → dp). App이 설정 파일에 묶어 넘긴다.
 */
interface TablePrefs {
    fun widths(tableId: String): Map<String, Float>
    fun saveWidths(tableId: String, widths: Map<String, Float>)
}
