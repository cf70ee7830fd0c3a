package com.velnerio.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnerio.core.export.XSheet
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * One self-contained export flow (busy → save dialog → write → done/error).
 */
class ExcelExportState {
    var busy by mutableStateOf(false)
        private set

    var result by mutableStateOf<ExportResult?>(null)

    data class ExportResult(val message: String, val file: File?, val failed: Boolean)

    /**
     * Asks for a target file, builds [sheets] and writes them. Any exception while
     * building or writing is reported as a failed [ExportResult]; [busy] is cleared
     * before the result is published.
     */
    suspend fun export(fileBase: String, title: String, sheets: () -> List<XSheet>) {
        // A second export started while one is writing is dropped, not queued.
        if (busy) return
        // The modal dialog runs in its own Swing event, not inside Compose's effect dispatcher: its nested event
        // loop would run that dispatcher again from within itself and crash the window.
        val file = withContext(Dispatchers.Swing) { ExcelSave.askFile(ExcelSave.fileName(fileBase)) } ?: return
        // Set only after a file is chosen, so cancelling the dialog never leaves busy stuck true.
        busy = true
        val outcome = try {
            ExcelSave.write(file, sheets(), title = title)
            ExportResult("엑셀로 저장했어요: ${file.name}", file, failed = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ExportResult("저장하지 못했어요. 그 파일이 엑셀에서 열려 있으면 닫고 다시 해 주세요.", null, failed = true)
        } finally {
            busy = false
        }
        // Published after finally has cleared busy, so observers never see a result while busy is
        // still true.
        result = outcome
    }
}
