package com.velnerio.desktop.imetest

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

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
 * Separate window for the manual Korean input (IME) checks.
 */
@Composable
fun ImeTestWindow(onClose: () -> Unit) {
    // The close button only calls onClose; the window stays open until the caller stops composing
    // ImeTestWindow.
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(size = DpSize(1280.dp, 900.dp)),
        title = "FLEX HELPER - 한글 입력 점검",
    ) {
        ImeTestScreen()
    }
}
