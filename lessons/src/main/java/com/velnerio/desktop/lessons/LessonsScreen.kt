/*
 * Draws one pro's lesson week and sends every user action to LessonsModel. The model's state flow
 * is collected as Compose state, so each new state redraws the header, the banners and one
 * DayColumn for each day in state.days. Every model call runs in a coroutine from the screen's own
 * scope. A booking action that needs confirmation only sets the local ask value; AskCard then
 * covers the calendar until the user confirms, which calls model.confirm, or dismisses it. When
 * state.pros is empty, a single notice replaces the calendar.
 */
package com.velnerio.desktop.lessons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.ui.time.SeoulTime
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.OverlayCard
import com.velnerio.desktop.ui.PickerButton
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.feature.lesson.Booking
import com.velnerio.feature.lesson.LessonBlock
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Every time on this screen is formatted in this zone, so a booking shows the same clock time
 * whatever zone the machine uses.
 */
private val Seoul = ZoneId.of("Asia/Seoul")
/**
 * Uses the 24-hour clock with two-digit fields, so 9:05 pm prints as 21:05.
 */
private val HourMinute = DateTimeFormatter.ofPattern("HH:mm")

/** 시작~끝 시각(서울), 예: "10:00–10:50". */
private fun span(startAt: Long, endAt: Long): String =
    HourMinute.format(Instant.ofEpochMilli(startAt).atZone(Seoul)) +
        if (endAt > startAt) "–" + HourMinute.format(Instant.ofEpochMilli(endAt).atZone(Seoul)) else ""

/**
 * Prints the month and day numbers without padding, then the weekday letter. isoDayNumber runs
 * from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the seven letters from Monday on; a
 * Wednesday gives 3, which is index 2.
 */
private fun dayTitle(day: LocalDate): String = "${day.month.number}/${day.day} (${"월화수목금토일"[day.dayOfWeek.isoDayNumber - 1]})"

/**
 * 프로별 주 달력. 다른 프로 고르기는 [manageOthers](lesson.manage.all)이거나 볼 수 있는 프로가 여럿일 때.
 * 확정은 바로, 거절·취소·완료는 확인 창을 거친다.
 */
@Composable
internal fun LessonsScreen(model: LessonsModel, manageOthers: Boolean) {
    // Reads the latest model state; each emission recomposes the screen.
    val state by model.state.collectAsState()
    // Coroutines started from this scope are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Holds the booking action waiting for confirmation, and null means no confirmation card is
    // shown. It lives only in this composable, not in the model.
    var ask by remember { mutableStateOf<BookingAsk?>(null) }
    // The calendar is handed to LoadGate together with state.load, and its retry runs model.load
    // again.
    LoadGate(state.load, onRetry = { scope.launch { model.load() } }) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Empty when no pro in the list has the chosen id; the picker then shows its
                    // placeholder label.
                    val proName = state.pros.firstOrNull { it.id == state.proId }?.name.orEmpty()
                    // 다른 프로 일정은 lesson.manage.all만 다룬다. 서버는 그 밖의 프로에게 자기 자신만 주고,
                    // 프로가 아닌 보기 권한(lesson.read)에게는 볼 수 있는 프로를 모두 준다.
                    if (manageOthers || state.pros.size > 1) {
                        // Each option is an id and name pair, and choosing one hands the id to
                        // model.choosePro.
                        PickerButton(proName.ifEmpty { "프로 고르기" }, state.pros.map { it.id to it.name }, { id -> scope.launch { model.choosePro(id) } })
                    } else {
                        // With one visible pro and no lesson.manage.all, the name is plain text
                        // and cannot be changed here.
                        Text(proName, style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900)
                    }
                    // moveWeek takes a signed step in weeks, -1 back and 1 forward, while thisWeek
                    // goes back to the week of the model's clock.
                    SecondaryButton("지난주", { scope.launch { model.moveWeek(-1) } })
                    SecondaryButton("이번 주", { scope.launch { model.thisWeek() } })
                    SecondaryButton("다음 주", { scope.launch { model.moveWeek(1) } })
                    // Prints the first and last entries of state.days as LocalDate text, and is
                    // skipped when no days are loaded.
                    if (state.days.isNotEmpty()) {
                        Text("${state.days.first()} ~ ${state.days.last()}", style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey700)
                    }
                    // Takes up the remaining width, so the pending badge sits at the right end of
                    // the header.
                    Spacer(Modifier.weight(1f))
                    // The badge is drawn only when at least one booking is waiting for
                    // confirmation.
                    if (state.pendingCount > 0) {
                        Text(
                            "확정 대기 ${state.pendingCount}건",
                            Modifier.background(FlexColors.Orange50, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                            color = FlexColors.Orange600,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // The model message takes the error or info tone from messageIsError. A week
                // loading error gets its own error banner, so both can show at once.
                state.message?.let { Banner(it, if (state.messageIsError) Tone.Error else Tone.Info) }
                state.weekError?.let { Banner(it, Tone.Error) }
                // With no pros there is nothing to lay out per pro, so the day columns are skipped
                // entirely.
                if (state.pros.isEmpty()) {
                    Text("레슨 일정이 있는 프로가 없어요.", color = FlexColors.Grey500)
                } else {
                    // Read once per recomposition and shared by all the columns, so every
                    // completion check in one drawing compares against the same instant. The value
                    // moves forward only when the screen recomposes.
                    val now = System.currentTimeMillis()
                    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each day gets an equal share of the width through weight(1f). While
                        // state.busy is set, the action buttons in every column are disabled.
                        state.days.forEach { day ->
                            DayColumn(
                                day, state.blocksOn(day), state.bookingsOn(day), now, enabled = !state.busy,
                                onAccept = { b -> scope.launch { model.accept(b) } }, onAsk = { ask = it },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
            // Drawn after the Column inside the Box, so the card lies on top of the calendar.
            // Confirm clears ask before it launches model.confirm with the captured value, so the
            // card closes at once rather than after the server answers.
            ask?.let { a -> AskCard(a, onConfirm = { ask = null; scope.launch { model.confirm(a) } }, onDismiss = { ask = null }) }
        }
    }
}

/**
 * Builds one day's card: all time blocks first, then the bookings, each list in the order it
 * arrives, so blocks are never merged with bookings by time. A day with neither shows the
 * no-bookings text.
 */
@Composable
private fun DayColumn(
    day: LocalDate, blocks: List<LessonBlock>, bookings: List<Booking>, now: Long, enabled: Boolean,
    onAccept: (Booking) -> Unit, onAsk: (BookingAsk) -> Unit, modifier: Modifier,
) {
    // Filling the height keeps every day card in the row equally tall.
    FlexCard(modifier.fillMaxHeight(), 8) {
        Text(dayTitle(day), style = MaterialTheme.typography.titleSmall, color = FlexColors.Grey900)
        Spacer(Modifier.height(6.dp))
        // A crowded day scrolls inside its own card instead of stretching the row.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A block line is the span, the blocked marker and, for a non-blank note only, a dot
            // and the note. A block from 12:00 to 13:00 with an empty note prints 12:00–13:00 막음.
            blocks.forEach { k ->
                Text(
                    span(k.startAt, k.endAt) + " 막음" + (if (k.note.isNotBlank()) " · ${k.note}" else ""),
                    Modifier.fillMaxWidth().background(FlexColors.Grey100, RoundedCornerShape(6.dp)).padding(6.dp),
                    style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey600,
                )
            }
            bookings.forEach { b -> BookingItem(b, now, enabled, onAccept, onAsk) }
            if (blocks.isEmpty() && bookings.isEmpty()) {
                Text("예약 없음", style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey400)
            }
        }
    }
}

/**
 * Builds one booking card. Only the raw status requested counts as pending and gets the orange
 * background and label colour; every other status uses blue. BookingActions decides which buttons
 * appear, and confirm is the only one that calls back at once instead of building a BookingAsk.
 */
@Composable
private fun BookingItem(b: Booking, now: Long, enabled: Boolean, onAccept: (Booking) -> Unit, onAsk: (BookingAsk) -> Unit) {
    val pending = b.status == "requested"
    Column(
        Modifier.fillMaxWidth()
            .background(if (pending) FlexColors.Orange50 else FlexColors.Blue50, RoundedCornerShape(6.dp))
            .padding(6.dp),
    ) {
        // When endAt is not after startAt, only the start time shows, because span then drops the
        // range.
        Text(span(b.startAt, b.endAt), style = MaterialTheme.typography.labelMedium, color = FlexColors.Grey900)
        Text(b.memberName, style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey800)
        // The shown label comes from BookingActions.statusLabel, not from the raw status string.
        Text(
            BookingActions.statusLabel(b.status), style = MaterialTheme.typography.bodySmall,
            color = if (pending) FlexColors.Orange600 else FlexColors.Grey600,
        )
        // Wraps the buttons onto a new line when the day column is too narrow for all of them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (BookingActions.canAccept(b)) LinkButton("확정", { onAccept(b) }, enabled)
            if (BookingActions.canDecline(b)) LinkButton("거절", { onAsk(BookingAsk.Decline(b)) }, enabled)
            if (BookingActions.canCancel(b)) LinkButton("취소", { onAsk(BookingAsk.Cancel(b)) }, enabled)
            // Completion also depends on time, comparing the booking's start with the shared now
            // value.
            if (BookingActions.canComplete(b, now)) LinkButton("완료", { onAsk(BookingAsk.Complete(b)) }, enabled)
        }
    }
}

/**
 * Builds the confirmation card for a pending BookingAsk. The when has no else branch, so any new
 * BookingAsk subtype needs a title and a button label here before the code compiles.
 */
@Composable
private fun AskCard(ask: BookingAsk, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val b = ask.booking
    val (title, confirm) = when (ask) {
        is BookingAsk.Decline -> "예약을 거절할까요?" to "거절"
        is BookingAsk.Cancel -> "예약을 취소할까요?" to "예약 취소"
        is BookingAsk.Complete -> "레슨을 완료로 바꿀까요?" to "완료"
    }
    OverlayCard(onDismiss = onDismiss, width = 420.dp) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900)
        Spacer(Modifier.height(8.dp))
        // The day title comes from SeoulTime.date of the start, and the times come from span,
        // which formats in Seoul.
        Text(
            "${b.memberName} · ${dayTitle(SeoulTime.date(b.startAt))} ${span(b.startAt, b.endAt)}",
            style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey700,
        )
        Spacer(Modifier.height(16.dp))
        // Pushes the buttons to the right edge. Close only dismisses the card; the primary button
        // carries out the chosen action.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            SecondaryButton("닫기", onDismiss)
            PrimaryButton(confirm, onConfirm)
        }
    }
}
