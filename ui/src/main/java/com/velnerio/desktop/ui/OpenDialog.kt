package com.velnerio.desktop.ui

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * 네이티브 파일 선택 창 (AWT FileDialog).
 */
object OpenDialog {

    /**
     * @param multiple 다중 선택 허용
     * @return 선택된 파일들 (디렉토리 제외). 취소하면 빈 목록.
     */
    fun pick(title: String, patterns: String, multiple: Boolean = false): List<File> {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        dialog.file = patterns
        dialog.isMultipleMode = multiple
        // Blocks until the user closes the dialog, since LOAD dialogs are modal.
        dialog.isVisible = true
        // Null files on cancel and directories are both dropped, giving an empty list.
        return dialog.files?.toList()?.filter { it.isFile } ?: emptyList()
    }
}
