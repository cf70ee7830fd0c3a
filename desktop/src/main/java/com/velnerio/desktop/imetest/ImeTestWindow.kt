/*
 * Builds a desktop Compose window for checking Korean IME behaviour by hand: a login ID field,
 * search and memo fields with an input log and Ctrl+S save, an editable table, and a checklist
 * whose verdicts can be copied to the clipboard. ImeTestWindow hosts ImeTestScreen, which owns the
 * checklist state and lays out three section composables that each keep their own remembered
 * state. Every search and memo change is routed through note, which keeps a short newest-first log
 * that includes the composing range. The table shares its cursor, editing cell and draft as
 * MutableState holders. startEdit, commit and cancel change those holders, and commit and cancel
 * hand focus back to the table column so that its key handler receives keys again.
 */
package com.velnerio.desktop.imetest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.CheckRow
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

// 한글 입력(IME) 수동 점검 항목
val ImeChecks = listOf(
    "1. 아이디 칸(영문)에서 한/영 키를 눌러도 한글이 들어가지 않거나, 들어가면 바로 알 수 있다",
    "2. 검색·메모 칸에 '카스 500ml 24캔', '홍길동': 조합 중 밑줄이 보이고, 조합 중 Backspace가 한 자모씩 지운다",
    "3. 조합 중 Enter·Tab·마우스 클릭으로 다른 칸에 가도 마지막 글자가 빠지거나 두 번 들어가지 않는다",
    "4. 표 칸 고치기(Enter·F2·두 번 클릭으로 시작) 중 한글 입력, Esc 취소, Tab 다음 칸이 잘 된다",
    "5. 한자 키 후보창이 글자 옆에 뜬다 / 한글 붙여넣기(Ctrl+V)가 된다",
    "6. 마지막 글자를 조합하는 중에 Ctrl+S를 누르면 그 글자까지 저장된다",
    "7. '바로 치면 고치기 시작' 방식에서 첫 글자가 빠지는지 (빠지면 Enter 시작만 쓴다, §4.4)",
)

/**
 * Opens a 1280×900 dp window that hosts the test screen. onClose runs when the window's close
 * button is pressed, so the caller decides when the window leaves composition.
 */
@Composable
fun ImeTestWindow(onClose: () -> Unit) {
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(size = DpSize(1280.dp, 900.dp)),
        title = "FLEX HELPER - 한글 입력 점검",
    ) {
        ImeTestScreen()
    }
}

/**
 * Root screen. The checklist state is remembered here rather than inside the checklist card, so
 * verdicts, notes and the copied flag stay as long as the screen is composed. The sections sit in
 * two columns above the checklist.
 */
@Composable
fun ImeTestScreen() {
    // One verdict and one note per IME check.
    val verdicts = remember { mutableStateListOf(*Array(ImeChecks.size) { Verdict.None }) }
    val notes = remember { mutableStateListOf(*Array(ImeChecks.size) { "" }) }
    // Set by the copy button to show the confirmation text beside it.
    val copied = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(FlexColors.Grey100)
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("한글 입력 점검", color = FlexColors.Grey900, style = MaterialTheme.typography.headlineMedium)
        Text(
            "마이크로소프트 한글 입력기로 아래 칸에 직접 쳐 보고, 각 항목에 통과·문제를 눌러 주세요. " +
                "화면 아래의 '결과 복사'로 결과를 옮길 수 있어요.",
            color = FlexColors.Grey600, style = MaterialTheme.typography.bodyLarge,
        )

        // The two weight(1f) columns split the width equally. The login and text sections stack on
        // the left and the table sits on the right.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                LoginIdSection()
                TextSection()
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                TableSection()
            }
        }

        FlexCard(Modifier.fillMaxWidth()) {
            ImeTestChecklistColumn(verdicts, notes, copied)
        }
    }
}

/**
 * IME 테스트 화면의 섹션들.
 *
 *  1) 로그인 ID
 *  2) 텍스트 (Ctrl+S 로 메모 저장)
 *  3) 표
 */
@Composable
private fun LoginIdSection() {
    // The ID text is remembered inside this section, so no other section can read or reset it.
    val id = remember { mutableStateOf("") }
    FlexCard(Modifier.fillMaxWidth()) {
        loginIdField(id)
    }
}

@Composable
private fun TextSection() {
    // TextFieldValue is used instead of String because it carries the composition range, and note
    // logs that range for each change.
    val search = remember { mutableStateOf(TextFieldValue("")) }
    val memo = remember { mutableStateOf(TextFieldValue("")) }
    // null means nothing has been saved yet. The label then shows a placeholder, which keeps an
    // empty save distinguishable from no save.
    val saved = remember { mutableStateOf<String?>(null) }
    // Input log, newest first; note keeps it at most eight lines long.
    val events = remember { mutableStateListOf<String>() }

    // Ctrl+S 를 누르면 현재 메모 내용을 저장하고 이벤트를 소비한다.
    val onPreview = remember {
        { e: KeyEvent ->
            if (e.type == KeyEventType.KeyDown && e.isCtrlPressed && e.key == Key.S) {
                // The lambda is remembered once, but it captures the memo and saved holders
                // themselves, so it always reads the memo text current at key-down.
                saveMemo(memo, saved)
                // Returning true consumes Ctrl+S so the focused field never receives it. Every
                // other key returns false and reaches the field.
                true
            } else false
        }
    }

    // A preview handler on the card sees keys before the fields inside it, so Ctrl+S saves the
    // memo even while the search field has focus.
    FlexCard(Modifier.fillMaxWidth().onPreviewKeyEvent(onPreview)) {
        TextSectionContent(events, search, memo, saved)
    }
}

@Composable
private fun TableSection() {
    // The column count comes from this list: commit uses columns.lastIndex to decide when to wrap
    // to the next row.
    val columns = listOf("품목", "수량", "메모")
    // Four rows, with the last left blank for typing into empty cells. Rows are nested state
    // lists, so writing data[r][c] recomposes just that cell.
    val data = remember {
        mutableStateListOf(
            mutableStateListOf("카스 500ml", "24", ""),
            mutableStateListOf("홍길동 그릭", "1", ""),
            mutableStateListOf("커피 원두", "2", ""),
            mutableStateListOf("", "", "")
        )
    }
    // cursor always names a cell. editing is non-null only while a cell is being edited. draft
    // holds the text being typed until commit writes it into data.
    val cursor = remember { mutableStateOf(Cell(0, 0)) }
    val editing = remember { mutableStateOf<Cell?>(null) }
    val draft = remember { mutableStateOf(TextFieldValue("")) }
    val typeToEdit = remember { mutableStateOf(false) }
    // A single requester shared by the table column, the tap handlers, commit and cancel, so any
    // of them can return focus to the table.
    val tableFocus = remember { FocusRequester() }

    FlexCard(Modifier.fillMaxWidth()) {
        tableSectionBody(tableFocus, typeToEdit, data, columns, editing, cursor, draft)
    }
}

// Check list card: one row per check with verdict chips and a note field,
// followed by a button that copies the results.
@Composable
private fun ColumnScope.ImeTestChecklistColumn(
    verdicts: SnapshotStateList<Verdict>,
    notes: SnapshotStateList<String>,
    copied: MutableState<Boolean>,
) {
    // The checklist card body, placed under the two section columns by ImeTestScreen.
    Text("점검표", style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(8.dp))
    // Row i reads and writes verdicts[i] and notes[i], which relies on both lists being sized to
    // ImeChecks.
    ImeChecks.forEachIndexed { i, check ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(check, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The first entry (None) is the "unchecked" state and gets no chip.
            Verdict.entries.drop(1).forEach { v ->
                val selected = verdicts[i] == v
                // Chip colours: a selected Pass chip is green, any other selected verdict is red,
                // and unselected chips are grey.
                Box(
                    Modifier
                        .padding(start = 6.dp)
                        .background(
                            if (selected) {
                                if (v == Verdict.Pass) FlexColors.Green50 else FlexColors.Red50
                            } else {
                                FlexColors.Grey100
                            }
                        )
                        .clickable {
                            // Clicking the chip that is already selected clears the verdict back
                            // to None, so a verdict can be undone. Clicking another chip replaces
                            // the verdict.
                            verdicts[i] = if (selected) Verdict.None else v
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(
                        v.label,
                        color = if (selected) {
                            if (v == Verdict.Pass) FlexColors.Green600 else FlexColors.Red600
                        } else {
                            FlexColors.Grey600
                        },
                    )
                }
            }
            // Writes straight into notes[i]; the note is read again only when the result is
            // copied.
            OutlinedTextField(
                value = notes[i],
                onValueChange = { notes[i] = it },
                modifier = Modifier.width(260.dp).padding(start = 8.dp),
                placeholder = { Text("메모") },
                singleLine = true,
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Builds one line per check: two spaces, the mark, two spaces, the check text, then "  —
        // note" when the note is not blank. A note of only spaces is treated as blank and dropped.
        PrimaryButton("결과 복사", onClick = {
            val text = ImeChecks.mapIndexed { i, check ->
                val v = verdicts[i]
                // An empty verdict label is shown as "(미점검)" so that unchecked items stay visible
                // in the copied text.
                val mark = if (v.label.isEmpty()) "(미점검)" else v.label
                "  $mark  $check" + if (notes[i].isBlank()) "" else "  — ${notes[i]}"
            }.joinToString("\n")
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            copied.value = true
        })
        // Stays shown once copied is set, because nothing shown here sets it back to false.
        if (copied.value) {
            Text("  복사했어요.", color = FlexColors.Green600)
        }
    }
}

/**
 * The field accepts any text, including Hangul. The Ascii keyboard option is what check 1
 * exercises, and the result is reported below rather than blocked.
 */
@Composable
private fun ColumnScope.loginIdField(idState: MutableState<String>) {
    Text("1. 아이디 칸(영문)", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = idState.value,
        onValueChange = { idState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("아이디") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        singleLine = true,
    )
    // 한글 음절 또는 호환 자모가 하나라도 섞였는지 검사
    val hangulEntered = idState.value.any { it in '가'..'힣' || it in '\u3131'..'\u318E' }
    // If any Hangul character is present, the warning banner replaces the echo of the entered
    // text.
    Spacer(Modifier.height(6.dp))
    if (hangulEntered) {
        Banner(
            "한글이 들어갔어요: 아이디 칸은 영문만 받아요. (실제 로그인 화면은 공백만 지워요)",
            Tone.Warning,
        )
    } else {
        // An empty ID shows "(없음)" so that a blank field is visibly blank.
        val shown = idState.value.ifEmpty { "(없음)" }
        Text(
            "들어간 글자: $shown",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// --- 콜백 ---

private fun searchChanged(
    searchState: MutableState<TextFieldValue>,
    events: SnapshotStateList<String>,
    value: TextFieldValue,
) {
    // Stores the value first and then logs it under the label 검색. memoChanged does the same under
    // 메모.
    searchState.value = value
    note(events, "검색", value)
}

private fun memoChanged(
    memoState: MutableState<TextFieldValue>,
    events: SnapshotStateList<String>,
    value: TextFieldValue,
) {
    memoState.value = value
    note(events, "메모", value)
}

/**
 * Copies only the memo's text; the selection and composition range are not kept. The save button
 * does the same inline.
 */
private fun saveMemo(memoState: MutableState<TextFieldValue>, savedState: MutableState<String?>) {
    savedState.value = memoState.value.text
}

// Content of the text section card: the search and memo fields, the save button and the input log.
@Composable
private fun ColumnScope.TextSectionContent(
    events: SnapshotStateList<String>,
    search: MutableState<TextFieldValue>,
    memo: MutableState<TextFieldValue>,
    saved: MutableState<String?>,
) {
    // The heading numbers list the checks this card covers.
    Text("2·3·5·6. 검색 칸과 메모 칸", style = MaterialTheme.typography.titleMedium)
    Text(
        "예: 카스 500ml 24캔 / 홍길동. 메모 칸에서 Ctrl+S = 저장.",
        style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey600
    )
    Spacer(Modifier.height(8.dp))
    // Each change goes through searchChanged, so it is logged together with its composing range.
    OutlinedTextField(
        value = search.value,
        onValueChange = { v -> searchChanged(search, events, v) },
        label = { Text("검색하세요") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    // Multi-line and fixed at 110 dp high. Changes go through memoChanged so they appear in the
    // log.
    OutlinedTextField(
        value = memo.value,
        onValueChange = { v -> memoChanged(memo, events, v) },
        label = { Text("메모 (Ctrl+S 저장)") },
        singleLine = false,
        modifier = Modifier.fillMaxWidth().height(110.dp)
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Does the same as saveMemo, for clicking instead of pressing Ctrl+S.
        SecondaryButton(text = "저장 (Ctrl+S)", onClick = {
            saved.value = memo.value.text
        })
        Spacer(Modifier.width(12.dp))
        // A saved value is shown in quotes, so saving an empty memo shows '' rather than the
        // placeholder.
        Text(
            "저장된 값: ${saved.value?.let { "'$it'" } ?: "(아직 없음)"}",
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Spacer(Modifier.height(8.dp))
    Text("입력 기록 (최근 것이 위)", color = FlexColors.Grey500, style = MaterialTheme.typography.labelMedium)
    // The list is already newest first, so it is drawn in stored order.
    events.forEach { line ->
        Text(line, style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey700)
    }
}

// Contents of the table section card: the header row, the editable grid of cells and the key
// and pointer handling for them.
@Composable
private fun ColumnScope.tableSectionBody(
    tableFocus: FocusRequester,
    typeToEdit: MutableState<Boolean>,
    data: SnapshotStateList<SnapshotStateList<String>>,
    columns: List<String>,
    editing: MutableState<Cell?>,
    cursor: MutableState<Cell>,
    draft: MutableState<TextFieldValue>,
) {
    // The heading numbers list the checks this table covers.
    Text("4·7. 표 칸 고치기", style = MaterialTheme.typography.titleMedium)
    Text(
        "칸을 누르고 Enter·F2·두 번 클릭으로 고치기 시작, Tab·Enter = 저장 후 다음 칸, " +
            "Esc = 취소, 화살표 = 이동.",
        color = FlexColors.Grey600,
        style = MaterialTheme.typography.bodySmall,
    )
    // Toggles typeToEdit, which is passed to TableKeyHandler for check 7.
    CheckRow(
        label = "바로 치면 고치기 시작 (7번 시험용)",
        checked = typeToEdit.value,
        onCheckedChange = { typeToEdit.value = it },
    )
    Spacer(Modifier.height(8.dp))

    // focusRequester comes before focusable so the requester attaches to this focus target.
    // TableKeyHandler previews every key that reaches the column while the table or one of its
    // cells has focus.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, FlexColors.Grey200)
            .focusRequester(tableFocus)
            .focusable()
            .onPreviewKeyEvent(
                TableKeyHandler(
                    data = data,
                    columns = columns,
                    editing = editing,
                    cursor = cursor,
                    draft = draft,
                    typeToEdit = typeToEdit,
                ),
            ),
    ) {
        // The header row uses the same weight(1f) per column as the cells below, so headers line
        // up with the grid.
        Row(modifier = Modifier.fillMaxWidth().background(FlexColors.Grey50)) {
            for (col in columns) {
                Text(
                    text = col,
                    modifier = Modifier.weight(1f).padding(10.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = FlexColors.Grey600,
                )
            }
        }
        // Each cell is identified by Cell(row, column) position, and that value is compared
        // against cursor and editing.
        for ((r, row) in data.withIndex()) {
            Row(modifier = Modifier.fillMaxWidth().height(44.dp)) {
                for ((c, value) in row.withIndex()) {
                    val cell = Cell(r, c)
                    val isCursor = cursor.value == cell
                    // The cursor cell gets a 2 dp blue border; every other cell gets a thin grey
                    // one.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .border(
                                width = if (isCursor) 2.dp else 0.5.dp,
                                color = if (isCursor) FlexColors.Blue500 else FlexColors.Grey200,
                            )
                            .pointerInput(cell) {
                                // Keyed by cell so the gesture detector restarts if the cell at
                                // this position changes. A double tap sets the draft to the stored
                                // text with the caret at its end, marks the cell as editing and
                                // focuses the table. The text field's own effect then takes focus.
                                detectTapGestures(
                                    onDoubleTap = {
                                        cursor.value = cell
                                        draft.value = TextFieldValue(
                                            data[r][c],
                                            selection = TextRange(data[r][c].length),
                                        )
                                        editing.value = cell
                                        tableFocus.requestFocus()
                                    },
                                    onTap = {
                                        if (editing.value == null) {
                                            // A single tap moves the cursor only when no edit is
                                            // open, so clicking another cell does not drop an edit
                                            // that is in progress.
                                            cursor.value = cell
                                            tableFocus.requestFocus()
                                        }
                                    },
                                )
                            }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Only the cell being edited composes a text field; every other cell draws
                        // plain text.
                        if (editing.value == cell) {
                            // Remembered inside the branch, so each edit session gets a new
                            // requester that is discarded when the field leaves composition.
                            val edFocus = remember { FocusRequester() }
                            // EditKeyHandler previews keys before the field does, with access to
                            // commit-related state such as data, draft, cursor and tableFocus.
                            BasicTextField(
                                value = draft.value,
                                onValueChange = { draft.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(FlexColors.Orange50)
                                    .focusRequester(edFocus)
                                    .onPreviewKeyEvent(
                                        EditKeyHandler(
                                            tableFocus = tableFocus,
                                            editing = editing,
                                            data = data,
                                            columns = columns,
                                            draft = draft,
                                            cursor = cursor,
                                        ),
                                    ),
                                textStyle = MaterialTheme.typography.bodyMedium,
                                singleLine = true,
                            )
                            // Keyed by Unit, so this runs once each time the field enters
                            // composition and moves focus from the table into the field.
                            LaunchedEffect(Unit) { edFocus.requestFocus() }
                        } else {
                            Text(value, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
    // Runs once when the section first composes, so the table has focus without needing a click.
    LaunchedEffect(Unit) { tableFocus.requestFocus() }
}

/**
 * Plain accessors for the state holders. startEdit, commit and cancel use writeCursor,
 * writeEditing and writeDraft.
 */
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

/**
 * Adds a newest-first log line containing the text and, while composing, the half-open composition
 * range. For example, typing 한 into an empty search field may log "검색: '한' 조합중[0,1)".
 */
internal fun note(events: SnapshotStateList<String>, name: String, v: TextFieldValue) {
    val ic = v.composition
        ?.let { " 조합중[${it.start},${it.end})" }
        .orEmpty()
    events.add(0, "$name: '${v.text}'$ic")
    // After the ninth line is added, the oldest one at the end is removed, so at most eight lines
    // remain.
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
    cell: Cell,
    initial: String? = null,
) {
    // The cursor moves to the edited cell as well. With initial "3" on a cell holding "24", the
    // draft becomes "3" with the caret at 1. Without initial, the draft is "24" with the caret at
    // 2.
    writeCursor(cursor, cell)
    writeEditing(editing, cell)
    val text = initial ?: data[cell.row][cell.col]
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
    // When no edit is open, this returns without changing data or focus.
    val c = editing.value ?: return
    data[c.row][c.col] = draft.value.text
    writeEditing(editing, null)
    if (moveNext) {
        // With three columns, Cell(0,1) moves to Cell(0,2) and Cell(1,2) wraps to Cell(2,0). On
        // the last row, Cell(3,2) goes to Cell(3,0), because coerceAtMost keeps the row inside
        // data.
        writeCursor(
            cursor,
            if (c.col < columns.lastIndex) c.copy(col = c.col + 1)
            else Cell((c.row + 1).coerceAtMost(data.lastIndex), 0),
        )
    }
    // Returns focus to the table column so that TableKeyHandler receives arrow keys again.
    tableFocus.requestFocus()
}

/** 편집 취소(값 유지). */
internal fun cancel(
    tableFocus: FocusRequester,
    editing: androidx.compose.runtime.MutableState<Cell?>,
) {
    // The draft is left as it is and data is not touched, so the cell keeps its old value. The
    // cursor stays on the cancelled cell.
    writeEditing(editing, null)
    tableFocus.requestFocus()
}

/**
 * Writes note i directly; the index must be within ImeChecks.
 */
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
    // The header records the OS name and version and the Java version, read from system
    // properties, ahead of one line per check.
    val os = System.getProperty("os.name") + " " + System.getProperty("os.version")
    val java = System.getProperty("java.version")
    val sb = StringBuilder()
    sb.append("한글 입력 점검 결과 (Microsoft 한글 입력기, $os, Java $java)").append('\n')
    ImeChecks.forEachIndexed { i, q ->
        val v = verdicts[i].label
        // A blank note adds nothing; any other note is appended after a dash.
        val n = notes[i].takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
        sb.append("- $v: $q$n").append('\n')
    }
    val text = sb.toString()
    // Exceptions from the clipboard are caught, so a failed copy does not throw out of this
    // function.
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
    }
    // Runs even when the clipboard call failed, so the confirmation is shown either way.
    writeCopied(copied, true)
}
