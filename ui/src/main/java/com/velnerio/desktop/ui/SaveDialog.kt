package com.velnerio.desktop.ui

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * OS 저장 대화상자. 제목과 확장자를 받는다; [ExcelSave.askFile] 도 이것을 쓴다.
 */
object SaveDialog {
    /** 사용자가 취소하면 null. `.extension` 이 빠졌으면 붙인다. */
    fun pick(title: String, suggested: String, extension: String): File? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE).apply { file = suggested }
        dialog.isVisible = true
        val name = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        val finalName = if (name.endsWith(".$extension", ignoreCase = true)) name else "$name.$extension"
        return File(dir, finalName)
    }
}
