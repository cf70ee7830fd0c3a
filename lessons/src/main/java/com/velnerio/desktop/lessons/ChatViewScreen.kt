/*
 * Shows a read-only chat browser driven entirely by `ChatViewModel.state`. With no `roomId` it
 * lists rooms, and clicking a room only calls `askOpen`, which puts it in `openRoom`. A
 * confirmation overlay, warning that reading is recorded, then calls `open` or `cancelOpen`. With
 * a room open it shows a back link, the messages with a load-older link at the top, and scrolls to
 * the newest message. The screen offers no control that sends or changes a message.
 */
package com.velnerio.desktop.lessons

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.admin.timeText
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.OverlayCard
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.feature.chat.Room
import kotlinx.coroutines.launch

/**
 * Joins member and pro names with " · " and skips blank ones. With only a member name it is that
 * name alone; with both blank it is empty.
 */
private fun Room.title(): String = listOf(memberName, proName).filter { it.isNotBlank() }.joinToString(" · ")

/** 대화 읽기 화면: 방 목록 → (기록이 남는다는) 확인 → 메시지. 읽기만 한다. */
@Composable
internal fun ChatViewScreen(model: ChatViewModel) {
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Retry relaunches `load()` in this composition's scope. The content below is shown only when
    // the gate lets it through.
    LoadGate(state.loadState, onRetry = { scope.launch { model.load() } }) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The error banner sits above both the room list and the message view.
                state.error?.let { Banner(it, Tone.Error) }
                if (state.roomId == null) {
                    FlexCard(Modifier.fillMaxSize(), 8) {
                        // The empty notice is drawn before the list, which then has no items.
                        if (state.rooms.isEmpty()) Text("대화방이 없어요.", Modifier.padding(12.dp), color = FlexColors.Grey500)
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Rows are keyed by room id, so each row keeps its identity when the
                            // list changes.
                            items(state.rooms, key = { it.id }) { room ->
                                Row(
                                    Modifier.fillMaxWidth().clickable { model.askOpen(room) }.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text(room.title(), style = MaterialTheme.typography.bodyLarge, color = FlexColors.Grey900)
                                        Text(room.lastText, style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey600, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    Text(timeText(room.lastMessageAt), style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500)
                                }
                                HorizontalDivider(color = FlexColors.Grey100)
                            }
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LinkButton("← 목록", model::close)
                        // `room` may be null while `roomId` is set; the title is then empty.
                        Text(state.room?.title().orEmpty(), style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900)
                        Spacer(Modifier.weight(1f))
                        Text("읽기만 할 수 있어요.", style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500)
                    }
                    val list = rememberLazyListState()
                    // 방을 열면(그리고 새 메시지가 오면) 맨 아래로. 앞쪽을 더 받을 땐 그대로 둔다.
                    LaunchedEffect(state.roomId, state.messages.lastOrNull()?.id) {
                        // Index 0 is the header item, so the last message sits at index
                        // `messages.size`. For example, with 3 messages the target is index 3.
                        if (state.messages.isNotEmpty()) list.scrollToItem(state.messages.size)
                    }
                    FlexCard(Modifier.fillMaxSize(), 8) {
                        LazyColumn(Modifier.fillMaxSize(), state = list) {
                            item {
                                // The header shows the load-older link while more exist, otherwise
                                // the empty notice when there are no messages, and nothing in any
                                // other case.
                                if (state.hasMore) LinkButton("이전 메시지 더 보기", { scope.launch { model.older() } })
                                else if (state.messages.isEmpty()) Text("메시지가 없어요.", Modifier.padding(12.dp), color = FlexColors.Grey500)
                            }
                            items(state.messages, key = { it.id }) { m ->
                                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text(m.senderName, style = MaterialTheme.typography.labelLarge, color = FlexColors.Grey900)
                                        Text(timeText(m.createdAt), style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey500)
                                    }
                                    Text(m.text, style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey800)
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the column inside the Box, so the overlay covers the screen while a room
            // awaits confirmation.
            state.openRoom?.let { room ->
                OverlayCard(onDismiss = model::cancelOpen, width = 460.dp) {
                    Text("대화를 열까요?", style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "${room.title()} 대화를 읽어요. 읽으면 누가 언제 읽었는지 기록이 남아요.",
                        style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey700,
                    )
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        SecondaryButton("닫기", model::cancelOpen)
                        // `open` is suspending, so it runs in the composition scope; the overlay
                        // is closed only by the model's state.
                        PrimaryButton("열기", { scope.launch { model.open(room) } })
                    }
                }
            }
        }
    }
}
