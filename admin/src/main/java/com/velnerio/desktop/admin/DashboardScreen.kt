/*
 * Renders the admin dashboard from a DashboardState, placed inside LoadGate together with
 * state.load and onRetry, as one scrollable column of optional sections. The header and every card
 * read month-level blocks from state.month. A section appears only when its month block is
 * non-null, while today's figures inside a shown section fall back to zero counts, zero won or
 * empty lists. AmountList turns (label, count, amount) triples into proportional bars.
 * RecentChanges lists audit entries, and both it and the header format epoch milliseconds with
 * TimeFormat in the DashboardModel.KST zone.
 */
package com.velnerio.desktop.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.FlexShapeTokens
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.StatCard
import com.velnerio.desktop.ui.withTabularNumbers
import com.velnerio.feature.inventory.model.InventoryCategory
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Shared by the header timestamp and RecentChanges: month and day without zero padding and 24-hour
 * time, so 5 March 09:07 prints as "3월 5일 09:07".
 */
private val TimeFormat = DateTimeFormatter.ofPattern("M월 d일 HH:mm")

@Composable
fun DashboardScreen(state: DashboardState, onRetry: () -> Unit) = LoadGate(state.load, onRetry) {
    val month = state.month
    val today = state.today
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            buildString {
                append("이번 달 ")
                // When month is null both ends print as nothing, leaving only the separator
                // between them.
                append(month?.from ?: "").append(" ~ ").append(month?.to ?: "")
                // A loadedAt of zero or less is read as "no load time yet", so the timestamp and
                // the refresh note are left out.
                if (state.loadedAt > 0) {
                    append(" · ").append(TimeFormat.format(Instant.ofEpochMilli(state.loadedAt).atZone(DashboardModel.KST)))
                        .append(" 기준 · 1분마다 새로 고쳐요")
                }
            },
            style = MaterialTheme.typography.bodyMedium,
            color = FlexColors.Grey600,
        )

        // When month is null every safe call yields null, so this message shows both when month is
        // missing and when all four blocks are null.
        if (month?.contracts == null && month?.inventory == null && month?.pending == null && month?.ai == null) {
            Text(
                "볼 수 있는 숫자가 없어요. 권한은 관리자에게 말씀해 주세요.",
                style = MaterialTheme.typography.bodyLarge,
                color = FlexColors.Grey600,
            )
        }

        // The whole contracts block, both rows, is skipped when month has no contracts; today's
        // block alone never makes it appear.
        month?.contracts?.let { c ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Missing today figures show as 0건 and zero won rather than hiding the card, so
                // the four cards keep equal widths.
                StatCard("오늘 계약", "${today?.contracts?.count ?: 0}건", Modifier.weight(1f), KoreanFormat.won(today?.contracts?.amount ?: 0L))
                StatCard("이번 달 계약", "${c.count}건", Modifier.weight(1f), KoreanFormat.won(c.amount))
                StatCard("이번 달 신규 회원", "${c.newMembers}명", Modifier.weight(1f))
                StatCard("이번 달 재등록 회원", "${c.returningMembers}명", Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                AmountList(
                    "이번 달 결제방식별 금액",
                    c.byMethod.map { Triple(DashboardText.method(it.method), it.count, it.amount) },
                    Modifier.weight(1f),
                )
                // With no today contracts the list gets an empty list, and AmountList then shows
                // its empty-state text.
                AmountList(
                    "오늘 결제방식별 금액",
                    (today?.contracts?.byMethod ?: emptyList()).map { Triple(DashboardText.method(it.method), it.count, it.amount) },
                    Modifier.weight(1f),
                )
            }
        }

        month?.inventory?.let { inv ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                StatCard("오늘 입고", "${today?.inventory?.count ?: 0}건", Modifier.weight(1f), KoreanFormat.won(today?.inventory?.amount ?: 0L))
                StatCard("이번 달 입고", "${inv.count}건", Modifier.weight(1f), KoreanFormat.won(inv.amount))
                // Weight 2f against two weight-1 cards gives this list half the row width.
                AmountList(
                    "이번 달 카테고리별 입고 금액",
                    inv.byCategory.map { Triple(categoryLabel(it.category), it.count, it.amount) },
                    Modifier.weight(2f),
                )
            }
        }

        val pending = month?.pending
        val ai = month?.ai
        // The row is drawn when either block exists, and each card inside is optional on its own,
        // so it can hold one to four cards that split the width evenly.
        if (pending != null || ai != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                pending?.roleRequests?.let { StatCard("역할 승인 대기", "${it}건", Modifier.weight(1f)) }
                pending?.linkReviews?.let { StatCard("회원 연결 확인 대기", "${it}건", Modifier.weight(1f)) }
                ai?.let {
                    // Fractional costs are rounded to whole won before formatting, and halves
                    // round up, so 1234.5 shows as 1,235 won's worth and 1234.4 as 1234.
                    StatCard("AI 사용 금액 (오늘)", KoreanFormat.won(it.todayCost.roundToLong()), Modifier.weight(1f))
                    StatCard("AI 사용 금액 (이번 달)", KoreanFormat.won(it.monthCost.roundToLong()), Modifier.weight(1f))
                }
            }
        }

        // The card is drawn for any non-null list; an empty list still shows the card with its
        // empty-state text.
        state.recent?.let { RecentChanges(it) }
    }
}

/** 카테고리 코드를 InventoryCategory의 label로 바꿔요. 모르는 코드는 그대로 보여요. */
private fun categoryLabel(code: String): String = InventoryCategory.entries.firstOrNull { it.name == code }?.label ?: code

/** "이름 · 막대 · N건 · 금액" 목록 -- 막대 길이는 가장 큰 금액 기준이에요. */
@Composable
private fun AmountList(title: String, rows: List<Triple<String, Int, Long>>, modifier: Modifier = Modifier) {
    FlexCard(modifier, padding = 20) {
        Text(title, style = MaterialTheme.typography.titleSmall, color = FlexColors.Grey900)
        Spacer(Modifier.height(10.dp))
        // The empty-state text and the loop below never both draw anything, because forEach over
        // an empty list does nothing.
        if (rows.isEmpty()) Text("아직 없어요.", style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey500)
        // Bars are scaled to the largest amount, floored at 1 so the division below never divides
        // by zero; amounts 300 and 1200 give bar fractions 0.25 and 1.0.
        val max = rows.maxOfOrNull { it.third }?.coerceAtLeast(1L) ?: 1L
        rows.forEach { (label, count, amount) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey700, modifier = Modifier.width(150.dp))
                Box(Modifier.weight(1f).height(8.dp).clip(FlexShapeTokens.ButtonSmall).background(FlexColors.Grey100)) {
                    // The clamp keeps the fill between empty and full, so an amount of zero or
                    // less draws no fill.
                    Box(Modifier.fillMaxWidth((amount.toFloat() / max).coerceIn(0f, 1f)).height(8.dp).background(FlexColors.Blue500))
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    "${count}건 · ${KoreanFormat.won(amount)}",
                    style = MaterialTheme.typography.bodyMedium.withTabularNumbers(),
                    color = FlexColors.Grey900,
                    modifier = Modifier.width(160.dp),
                )
            }
        }
    }
}

/** "시간 · 누가 · 무엇을" 목록. */
@Composable
private fun RecentChanges(items: List<AuditEntry>) {
    FlexCard(Modifier.fillMaxWidth(), padding = 20) {
        Text("최근 바뀐 것 10개", style = MaterialTheme.typography.titleSmall, color = FlexColors.Grey900)
        Spacer(Modifier.height(8.dp))
        if (items.isEmpty()) Text("아직 없어요.", style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey500)
        items.forEach { e ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
                // Each entry's createdAt is epoch milliseconds, shown in the same zone and pattern
                // as the header timestamp.
                Text(
                    TimeFormat.format(Instant.ofEpochMilli(e.createdAt).atZone(DashboardModel.KST)),
                    style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey600, modifier = Modifier.width(120.dp),
                )
                // Entries with no actor name are shown as "시스템".
                Text(e.actorName ?: "시스템", style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey900, modifier = Modifier.width(120.dp))
                // The action code is turned into display text by DashboardText.action.
                Text(DashboardText.action(e.action), style = MaterialTheme.typography.bodyMedium, color = FlexColors.Grey900)
            }
        }
    }
}
