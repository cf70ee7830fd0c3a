package com.velnerio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.velnerio.core.export.XSheet
import com.velnerio.core.export.XlsxWriter
import java.awt.Desktop
import java.awt.FileDialog
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 엑셀(.xlsx) 내보내기 — `XlsxWriter` 로 쓰고 저장 대화상자를 띄운다.
 *
 * AWT [FileDialog] 는 OS 저장 대화상자를 띄운다 — 사용자가 저장 위치를 정하는 창이다.
 */
object ExcelSave {
    /** 기본 파일명. 파일명에 못 쓰는 문자는 _ 로 바꾸고, 끝에 오늘 날짜(YYYY-MM-DD)를 붙인다. */
    fun fileName(base: String, today: LocalDate = LocalDate.now()): String {
        // Stripping reserved characters can leave an empty string, e.g. "  " or "///" after trim;
        // the fallback keeps the name from starting with "_".
        val safe = base.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "FLEX HELPER" }
        return "${safe}_$today.xlsx"
    }

    /** 저장 대화상자 — 사용자가 취소하면 null. `.xlsx` 확장자가 빠졌으면 붙인다. */
    fun askFile(suggested: String): File? = SaveDialog.pick("엑셀로 저장", suggested, "xlsx")

    /**
     * 시트들을 임시 파일에 쓴 뒤 대상 파일로 교체한다.
     * 스트림은 [use] 로 감싸 쓰기가 끝나면 닫는다.
     */
    suspend fun write(file: File, sheets: List<XSheet>, title: String) = withContext(Dispatchers.IO) {
        // The .part file sits in the target folder, so the rename stays within one directory.
        val tmp = File(file.parentFile, "${file.name}.part")
        tmp.outputStream().buffered().use { out -> XlsxWriter.write(out, sheets, title) }
        // 기존 파일을 선택한 경우에도 교체 (부분 쓰기로 원본을 망가뜨리지 않게).
        // renameTo 가 조용히 실패하면 '임시 파일만 달랑 남은 채 저장 성공'이 되므로 결과를 던진다.
        if (file.exists()) file.delete()
        check(tmp.renameTo(file)) { "rename failed" }
    }

    /** 파일이 있는 폴더를 연다. 실패는 무시한다. */
    fun openFolder(file: File) {
        // Opens the parent folder, not the file itself; a missing parent or an unsupported desktop
        // is ignored.
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file.parentFile) }
    }
}

@Composable
fun ExportResultBanner(state: ExcelExportState) {
    // With no result the banner renders nothing, so setting state.result to null is what hides it.
    val sr = state.result ?: return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(FlexShapeTokens.Banner)
            .background(if (sr.failed) FlexColors.Red50 else FlexColors.Green50)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the message all remaining width, which keeps the buttons at the right
        // edge.
        Text(
            sr.message,
            style = MaterialTheme.typography.bodyMedium,
            color = if (sr.failed) FlexColors.Red600 else FlexColors.Green600,
            modifier = Modifier.weight(1f),
        )
        // The folder button appears only when the result carries a file.
        sr.file?.let { f ->
            LinkButton("폴더 열기", { ExcelSave.openFolder(f) })
        }
        LinkButton("닫기", { state.result = null })
    }
}
