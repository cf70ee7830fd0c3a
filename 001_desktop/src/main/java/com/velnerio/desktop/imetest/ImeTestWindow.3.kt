package com.velnerio.desktop.imetest

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import com.velnerio.desktop.ui.FlexCard

/**
 * IME 테스트 화면의 섹션들.
 *
 *  1) 로그인 ID
 *  2) 텍스트 (Ctrl+S 로 메모 저장)
 *  3) 표
 */
@Composable
private fun LoginIdSection() {
    val id = remember { mutableStateOf("") }
    FlexCard(Modifier.fillMaxWidth()) {
        loginIdSectionLambda3(id, this)
    }
}

@Composable
private fun TextSection() {
    val search = remember { mutableStateOf(TextFieldValue("")) }
    val memo = remember { mutableStateOf(TextFieldValue("")) }
    val saved = remember { mutableStateOf<String?>(null) }
    val events = remember { mutableStateListOf<String>() }

    // Ctrl+S 를 누르면 현재 메모 내용을 저장하고 이벤트를 소비한다.
    val onPreview = remember {
        { e: KeyEvent ->
            if (e.type == KeyEventType.KeyDown && e.isCtrlPressed && e.key == Key.S) {
                textSectionLambda8(saved, textSectionLambda4(memo).text)
                // Returning true consumes Ctrl+S so the focused text field never receives it.
                // Every other key returns false and passes through.
                true
            } else false
        }
    }

    // Preview handlers run from parent to child before the focused field sees the key, so Ctrl+S
    // is caught while focus is anywhere inside this card.
    FlexCard(Modifier.fillMaxWidth().onPreviewKeyEvent(onPreview)) {
        textSectionLambda12(events, search, memo, saved, this)
    }
}

@Composable
private fun TableSection() {
    val columns = listOf("품목", "수량", "메모")
    val data = remember {
        // Each row holds three entries, one per column, in the same order as columns.
        mutableStateListOf(
            mutableStateListOf("카스 500ml", "24", ""),
            mutableStateListOf("홍길동 그릭", "1", ""),
            mutableStateListOf("커피 원두", "2", ""),
            mutableStateListOf("", "", "")
        )
    }
    val cursor = remember { mutableStateOf(Cell(0, 0)) }
    // Null means no cell is being edited.
    val editing = remember { mutableStateOf<Cell?>(null) }
    val draft = remember { mutableStateOf(TextFieldValue("")) }
    val typeToEdit = remember { mutableStateOf(false) }
    val tableFocus = remember { FocusRequester() }

    FlexCard(Modifier.fillMaxWidth()) {
        tableSectionLambda14(tableFocus, typeToEdit, data, columns, editing, cursor, draft, this)
    }
}
