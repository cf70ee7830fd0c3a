package com.velnerio.desktop.imetest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

private fun readCopied(copied: androidx.compose.runtime.MutableState<Boolean>): Boolean = copied.value

private fun writeCopied(copied: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    copied.value = value
}

private fun readId(id: androidx.compose.runtime.MutableState<String>): String = id.value

private fun writeId(id: androidx.compose.runtime.MutableState<String>, value: String) {
    id.value = value
}

private fun readSearch(search: androidx.compose.runtime.MutableState<TextFieldValue>): TextFieldValue = search.value

private fun writeSearch(search: androidx.compose.runtime.MutableState<TextFieldValue>, value: TextFieldValue) {
    search.value = value
}

private fun readMemo(memo: androidx.compose.runtime.MutableState<TextFieldValue>): TextFieldValue = memo.value

private fun writeMemo(memo: androidx.compose.runtime.MutableState<TextFieldValue>, value: TextFieldValue) {
    memo.value = value
}

private fun readSaved(saved: androidx.compose.runtime.MutableState<String>): String = saved.value

private fun writeSaved(saved: androidx.compose.runtime.MutableState<String>, value: String) {
    saved.value = value
}

internal fun note(events: SnapshotStateList<String>, name: String, v: TextFieldValue) {
    // The composition range is non-null only while the IME is still composing, and it is shown as
    // half-open [start,end).
    val ic = v.composition
        ?.let { " 조합중[${it.start},${it.end})" }
        .orEmpty()
    events.add(0, "$name: '${v.text}'$ic")
    // The newest entry sits at index 0, so trimming after the insert drops the oldest and keeps at
    // most 8.
    if (events.size > 8) events.removeAt(events.lastIndex)
}

internal fun readCursor(cursor: androidx.compose.runtime.MutableState<Cell>): Cell = cursor.value

internal fun writeCursor(cursor: androidx.compose.runtime.MutableState<Cell>, value: Cell) {
    cursor.value = value
}

internal fun readEditing(editing: androidx.compose.runtime.MutableState<Cell?>): Cell? = editing.value

private fun writeEditing(editing: androidx.compose.runtime.MutableState<Cell?>, value: Cell?) {
    editing.value = value
}

internal fun readDraft(draft: androidx.compose.runtime.MutableState<TextFieldValue>): TextFieldValue = draft.value

private fun writeDraft(draft: androidx.compose.runtime.MutableState<TextFieldValue>, value: TextFieldValue) {
    draft.value = value
}

internal fun readTypeToEdit(typeToEdit: androidx.compose.runtime.MutableState<Boolean>): Boolean = typeToEdit.value

private fun writeTypeToEdit(typeToEdit: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    typeToEdit.value = value
}

/** 셀 편집 시작. 선행 문자([initial])가 있으면 그 글자에서 이어 타자, 없으면 기존 값 끝에 커서. */
internal fun startEdit(
    data: SnapshotStateList<SnapshotStateList<String>>,
    cursor: androidx.compose.runtime.MutableState<Cell>,
    editing: androidx.compose.runtime.MutableState<Cell?>,
    draft: androidx.compose.runtime.MutableState<TextFieldValue>,
    c: Cell,
    initial: String? = null,
) {
    writeCursor(cursor, c)
    writeEditing(editing, c)
    val text = initial ?: data[c.row][c.col]
    // The caret collapses at the end, so a typed initial "가" gives TextRange(1) and typing
    // continues after it.
    writeDraft(draft, TextFieldValue(text, TextRange(text.length)))
}

/** 편집 종료 → 값 커밋. 필요 시 다음 셀로 이동(좌→우, 줄 끝에서 다음 행 첫 칸). */
internal fun commit(
    data: SnapshotStateList<SnapshotStateList<String>>,
    columns: List<String>,
    tableFocus: FocusRequester,
    editing: androidx.compose.runtime.MutableState<Cell?>,
    draft: androidx.compose.runtime.MutableState<TextFieldValue>,
    cursor: androidx.compose.runtime.MutableState<Cell>,
    moveNext: Boolean,
) {
    // This is a no-op when no cell is being edited, so a second commit cannot overwrite data with
    // a stale draft.
    val c = editing.value ?: return
    data[c.row][c.col] = draft.value.text
    writeEditing(editing, null)
    if (moveNext) {
        // The caret wraps to column 0 of the next row, and the last row is clamped, so with 5 rows
        // Cell(4, lastCol) moves to Cell(4, 0).
        writeCursor(
            cursor,
            if (c.col < columns.lastIndex) c.copy(col = c.col + 1)
            else Cell((c.row + 1).coerceAtMost(data.lastIndex), 0),
        )
    }
    tableFocus.requestFocus()
}

/** 편집 취소(값 유지). */
internal fun cancel(
    tableFocus: FocusRequester,
    editing: androidx.compose.runtime.MutableState<Cell?>,
) {
    // The draft is dropped without touching data, so the cell keeps its previous value.
    writeEditing(editing, null)
    tableFocus.requestFocus()
}

private fun setNote(notes: SnapshotStateList<String>, i: Int, v: String) {
    notes[i] = v
}

/**
 * 현재 판정 결과를 요약해 클립보드로 복사한다.
 * 외부 의존성 없이 java.awt 클립보드를 사용. 실패는 조용히 무시.
 */
private fun copyReport(
    scope: RowScope,
    verdicts: SnapshotStateList<Verdict>,
    notes: SnapshotStateList<String>,
    copied: androidx.compose.runtime.MutableState<Boolean>,
) {
    val os = System.getProperty("os.name") + " " + System.getProperty("os.version")
    val java = System.getProperty("java.version")
    val sb = StringBuilder()
    sb.append("한글 입력 점검 결과 (Microsoft 한글 입력기, $os, Java $java)").append('\n')
    // verdicts and notes must hold at least as many entries as ImeChecks, or indexing throws.
    ImeChecks.forEachIndexed { i, q ->
        val v = "${verdicts[i].label}"
        val n = notes[i].takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
        sb.append("- $v: $q$n").append('\n')
    }
    val text = sb.toString()
    // Clipboard errors are swallowed, and copied is still set afterwards.
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
    }
    writeCopied(copied, true)
}
