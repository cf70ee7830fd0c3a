package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton

// Pending account/member link reviews: each card shows the signed-up account, the matching
// member record and how they matched, with actions to dismiss or link them.
@Composable
private fun ReviewList(
    reviews: List<LinkReview>,
    busy: Boolean,
    onLink: (LinkReview) -> Unit,
    onDismiss: (LinkReview) -> Unit,
) {
    LazyColumn {
        // Items carry no key, so rows are tracked by position when the list changes.
        items(reviews) { review ->
            FlexCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 lets the text take the remaining width and keeps both buttons at
                    // the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        // A null phone, or a null main pro on the member line, shows fixed
                        // placeholder text instead.
                        Text(
                            "가입한 계정: ${review.user.name} · ${review.user.phone ?: "번호 없음"}",
                            style = MaterialTheme.typography.titleSmall,
                            color = FlexColors.Grey900,
                        )
                        // The contract count and main pro name help tell whether this member
                        // record is the same person as the account.
                        Text(
                            "회원 기록: ${review.member.name} · ${review.member.phone ?: "번호 없음"}" +
                                " · 계약 ${review.member.contractCount}건" +
                                " · 담당 ${review.member.mainPro?.name ?: "없음"}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = FlexColors.Grey700,
                        )
                        Text(
                            "${matchText(review.match)} · ${timeText(review.createdAt)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = FlexColors.Grey500,
                        )
                    }
                    // Both actions are disabled together while busy, so a second link or dismiss
                    // can't start until the current one finishes.
                    SecondaryButton(
                        text = "다른 사람이에요",
                        onClick = { onDismiss(review) },
                        enabled = !busy,
                    )
                    Spacer(Modifier.width(8.dp))
                    PrimaryButton(
                        text = "같은 사람, 연결",
                        onClick = { onLink(review) },
                        enabled = !busy,
                    )
                }
            }
        }
    }
}
