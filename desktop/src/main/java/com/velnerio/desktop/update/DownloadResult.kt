package com.velnerio.desktop.update

import java.io.File

/**
 * 내려받기의 결과. 실패하면 예외를 던지지 않고 [Failed]로 이유와 파일 검사 결과를 돌려준다.
 */
sealed interface DownloadResult {
    data class Ready(val file: File) : DownloadResult
    /**
     * check stays null when the failure happened before any file check.
     */
    data class Failed(val reason: String, val check: FileCheck? = null) : DownloadResult
}
