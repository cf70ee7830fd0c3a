package com.velnerio.desktop.sales

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.DetailRow
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.Tone

// ═════════════════════════════════════════════════════════════════
//  MemberDetailPane — the member detail card body
// ═════════════════════════════════════════════════════════════════

/**
 * The body of the member detail card: an error banner, a spinner while the detail
 * is loading, or the member's fields followed by their contracts and lessons.
 */
@Composable
internal fun MemberDetailPane(
    selected: MemberDetail?,
    error: String?,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // An error takes precedence over any detail, so a detail that has already loaded is hidden
        // while an error is set.
        if (error != null) {
            Banner(error, Tone.Error)
        } else if (selected == null) {
            // With no error and no detail, the detail is still loading. The fixed 200dp height
            // keeps the card from collapsing around the spinner.
            Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FlexColors.Blue500)
            }
        } else {
            val member = selected.member
            Text(
                member.name,
                color = FlexColors.Grey900,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            DetailRow("연락처", KoreanFormat.phone(member.phone))
            DetailRow("담당 프로", member.mainPro?.name ?: "없음")
            DetailRow("레벨", SalesText.level(member.level))
            DetailRow("앱 가입", if (member.linked) "연결됨" else "아직 연결 안 됨")
            // A null date shows as a blank value instead of being left out.
            DetailRow("최근 레슨", member.lastLessonDate ?: "")
            DetailRow("다음 예약", stamp(member.nextBookingAt))
            DetailRow("메모", member.notes)
            Spacer(Modifier.height(12.dp))
            // Contracts; a null list means they may not be viewed.
            Text("계약", color = FlexColors.Grey900, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            when {
                // The error is checked before the null case, so a failed load shows its message
                // instead of the no-permission note.
                selected.contractsError != null ->
                    Banner(selected.contractsError, Tone.Error)
                selected.contracts == null ->
                    Text("계약을 볼 권한이 없어요.", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
                selected.contracts.isEmpty() ->
                    Text("계약이 없어요.", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
                else -> selected.contracts.forEach { contract ->
                    Row(
                        modifier = Modifier.fillMaxWidth().height(28.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A missing effective date renders blank but keeps its 100dp width, so the
                        // amount and payment columns stay aligned across rows.
                        Text(contract.effectiveDate?.toString().orEmpty(), Modifier.width(100.dp),
                            color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
                        Text(KoreanFormat.won(contract.amount), Modifier.width(110.dp),
                            color = FlexColors.Grey900, style = MaterialTheme.typography.bodyMedium)
                        // Limiting this to one line keeps the text inside the fixed 28dp row
                        // height.
                        Text(SalesText.payment(contract), color = FlexColors.Grey600,
                            style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Recent lessons.
            Text("레슨 (지난 30일 ~ 다음 31일)", color = FlexColors.Grey900, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(4.dp))
            val lessons = selected.lessons
            // A null list differs from an empty one. It shows the supplied note, or nothing when
            // that note is also null, rather than the no-lessons message.
            if (lessons == null) {
                Text(selected.lessonsNote ?: "", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
            } else if (lessons.isEmpty()) {
                Text("이 기간에 레슨이 없어요.", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
            } else lessons.forEach { b ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Fixed column widths line up start time, status and pro name from row to row.
                    Text(stamp(b.startAt), Modifier.width(140.dp),
                        color = FlexColors.Grey900, style = MaterialTheme.typography.bodyMedium)
                    Text(SalesText.bookingStatus(b.status), Modifier.width(90.dp),
                        color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
                    Text(b.proName, color = FlexColors.Grey600, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
