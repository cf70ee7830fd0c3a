/*
 * Renders the update state from UpdateModel.state in one of two places: a thin strip for states
 * the user may ignore, and a full-window blocker for states that must be settled before the
 * program can be used. blocksWindow decides the split: required Ready and Failed states and every
 * Downloading state go to the blocker, so the strip shows Ready and Failed only when they are not
 * required. Buttons in both views call the model's later, updateNow, retry and dismiss methods, or
 * the caller's onExit. The notesLine and Strip helpers are shared by both views.
 */
package com.velnerio.desktop.update

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton

/**
 * Shared warning text: the strip appends it directly after the notes line, while the blocker shows
 * it as its own smaller line.
 */
private const val SAVE_FIRST =
    "업데이트하는 동안 프로그램이 잠깐 꺼졌다가 다시 켜져요. 저장하지 않은 내용이 있으면 먼저 저장해 주세요."

/** 한 줄로 깔리는 업데이트 안내. */
@Composable
fun UpdateStrip(model: UpdateModel) {
    // collectAsState recomposes this strip on every new state the model emits.
    val state by model.state.collectAsState()
    // Downloading and any other unmatched state fall to else and draw nothing here, as do required
    // Ready and Failed states, which the blocker shows instead.
    when (val s = state) {
        is UpdateUi.Ready -> if (!s.required) {
            Strip(background = FlexColors.Blue50) {
                // weight(1f) gives the text column all the leftover width, so the two buttons keep
                // their natural size at the right end; weight is usable because Strip runs this
                // lambda in a RowScope.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "새 버전(${s.version})이 있어요. 지금 업데이트할까요?",
                        color = FlexColors.Blue600,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // notesLine ends with ". " when there are notes, so the warning follows on the
                    // same line; with no notes only the warning is shown.
                    Text(
                        "${notesLine(s.release)}$SAVE_FIRST",
                        color = FlexColors.Grey700,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // later and updateNow are the only ways out of this prompt; which state follows
                // each is decided inside UpdateModel.
                SecondaryButton("나중에", onClick = model::later)
                PrimaryButton("지금 업데이트", onClick = model::updateNow)
            }
        }
        is UpdateUi.Installing -> Strip(background = FlexColors.Blue50) {
            // blocksWindow returns false for Installing, so even a required update shows only this
            // strip while it installs. There is no weight here, so the text and the spinner sit at
            // the start of the row, 12dp apart.
            Text(
                "최대 1분 정도 걸려요, 그동안 사용할 수 있어요",
                color = FlexColors.Blue600,
                style = MaterialTheme.typography.bodySmall,
            )
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = FlexColors.Blue600,
            )
        }
        is UpdateUi.Failed -> if (!s.required) {
            Strip(background = FlexColors.Orange50) {
                Text(
                    s.message,
                    modifier = Modifier.weight(1f),
                    color = FlexColors.Orange600,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The retry button appears only when the failure is marked retryable, while the
                // close link is always offered.
                if (s.retryable) {
                    SecondaryButton("다시 시도", onClick = model::retry)
                }
                LinkButton("닫기", onClick = model::dismiss)
            }
        }
        is UpdateUi.Updated -> Strip(background = FlexColors.Green50) {
            Text(
                "업데이트했어요. (지금 버전 ${s.version})",
                modifier = Modifier.weight(1f),
                color = FlexColors.Green600,
                style = MaterialTheme.typography.bodyMedium,
            )
            LinkButton("닫기", onClick = model::dismiss)
        }
        else -> Unit
    }
}

/**
 * Decides whether the blocker covers the window. For example, Ready(required = false) gives false
 * and goes to the strip, Ready(required = true) gives true, and Downloading always gives true.
 */
fun blocksWindow(s: UpdateUi): Boolean = when (s) {
    is UpdateUi.Ready -> s.required
    is UpdateUi.Downloading -> true
    is UpdateUi.Failed -> s.required
    else -> false
}

/**
 * 필수 업데이트가 있거나 다운로드 중일 때 화면 전체를 가리는 가림막.
 * 닫기 버튼 없음. 다운로드 중엔 진행률 표시, 필수 업데이트 대기 중이면
 * "프로그램 끄기" / "지금 업데이트" 선택지, 실패하면 "프로그램 끄기" / "다시 시도".
 */
@Composable
fun UpdateBlocker(model: UpdateModel, onExit: () -> Unit) {
    val state by model.state.collectAsState()
    val s = state
    // Returning early removes the whole layer as soon as the state stops blocking. When a blocking
    // state comes back, the focus requester and the effect below are created again.
    if (!blocksWindow(s)) return

    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once each time the blocker enters composition, so the layer takes
    // focus straight away.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The translucent black layer fills the whole window behind the card. There is deliberately no
    // close control, so the only ways out are the buttons for the current state. It takes every
    // pointer event and holds the keyboard focus, so nothing under it can be used.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x66000000))
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } }
            .focusProperties { this.onExit = { cancelFocusChange() } }
            .focusRequester(focus)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card at 520dp on wide windows but lets it shrink on narrow ones.
        FlexCard(modifier = Modifier.widthIn(max = 520.dp), padding = 24) {
            Text("업데이트해야 계속 쓸 수 있어요", color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            when (s) {
                is UpdateUi.Downloading -> {
                    Text("새 버전(${s.version})을 받고 있어요.", color = FlexColors.Grey700, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        progress = { if (s.total > 0) (s.done.toFloat() / s.total).coerceIn(0f, 1f) else 0f },
                        color = FlexColors.Blue500,
                    )
                }
                is UpdateUi.Ready -> {
                    Text(
                        "새 버전(${s.version})을 받았어요. ${notesLine(s.release)}",
                        color = FlexColors.Grey700,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        SAVE_FIRST,
                        color = FlexColors.Grey500,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // onExit comes from the caller; unlike the strip, there is no "later" or
                        // dismiss option here.
                        SecondaryButton("프로그램 끄기", onClick = onExit)
                        PrimaryButton("지금 업데이트", onClick = model::updateNow)
                    }
                }
                is UpdateUi.Failed -> {
                    Text(s.message, color = FlexColors.Red600, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        SecondaryButton("프로그램 끄기", onClick = onExit)
                        PrimaryButton("다시 시도", onClick = model::retry)
                    }
                }
                else -> Unit
            }
        }
    }
}

/**
 * Keeps at most the first three notes, joined with " · ". For example, notes a, b, c, d give the
 * prefix followed by "a · b · c. ". An empty list, or notes that join to an empty string, gives
 * "".
 */
private fun notesLine(release: UpdateRelease): String {
    val notes = release.notes.take(3).joinToString(" · ")
    return if (notes.isEmpty()) "" else "바뀐 점: $notes. "
}

/**
 * A full-width padded row with centered items and 12dp gaps. content runs in its RowScope, so
 * callers can use weight on their children.
 */
@Composable
private fun Strip(background: Color, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}
