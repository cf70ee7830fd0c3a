package com.velnerio.desktop.imetest

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.Tone

@Composable
private fun imeTestScreenUpdate() { ImeTestScreen() }

@Composable
private fun ColumnScope.loginIdField(idState: MutableState<String>) {
    Text("1. 아이디 칸(영문)", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(8.dp))
    // The Ascii keyboard type is only a hint to the input method, so Hangul can still arrive here
    // and is checked below.
    OutlinedTextField(
        value = loginIdValue(idState),
        onValueChange = { setLoginId(idState, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("아이디") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
        singleLine = true,
    )
    // 한글 음절 또는 호환 자모가 하나라도 섞였는지 검사
    val hangulEntered = loginIdValue(idState).any { it in '가'..'힣' || it in '\u3131'..'\u318E' }
    Spacer(Modifier.height(6.dp))
    // The warning replaces the echoed text, so mixed input is never shown as if it were accepted.
    if (hangulEntered) {
        Banner(
            "한글이 들어갔어요: 아이디 칸은 영문만 받아요. (실제 로그인 화면은 공백만 지워요)",
            Tone.Warning,
        )
    } else {
        val shown = loginIdValue(idState)
        // An empty id shows a placeholder instead of a blank after the colon.
        val shownVisible = shown.ifEmpty { "(없음)" }
        Text(
            "들어간 글자: $shownVisible",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun loginIdSectionUpdate() { LoginIdSection() }

// --- 콜백 ---

private fun searchChanged(
    searchState: MutableState<TextFieldValue>,
    events: SnapshotStateList<String>,
    value: TextFieldValue,
) {
    setSearch(searchState, value)
    // The whole TextFieldValue is passed, not just its text.
    note(events, "검색", value)
}

private fun memoChanged(
    memoState: MutableState<TextFieldValue>,
    events: SnapshotStateList<String>,
    value: TextFieldValue,
) {
    setMemo(memoState, value)
    note(events, "메모", value)
}

private fun saveMemo(memoState: MutableState<TextFieldValue>, savedState: MutableState<String>) {
    // Only the text is saved; selection and composition range are dropped.
    setSaved(savedState, memoValue(memoState).text)
}
