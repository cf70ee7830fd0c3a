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
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone

// Pending account/member link reviews: each card shows the signed-up account, the matching
// member record and how they matched, with actions to dismiss or link them.
@Composable
internal fun ReviewList(
    reviews: List<LinkReview>,
    busy: Boolean,
    onLink: (LinkReview) -> Unit,
    onDismiss: (LinkReview) -> Unit,
) {
    LazyColumn {
        // This banner explains that matching names or numbers are never linked automatically, so
        // each link needs a manual choice.
        item {
            Banner("문자 인증이 없어서 이름이나 번호가 같아도 자동으로 연결하지 않아요. 같은 사람이 맞는지 확인하고 연결해 주세요.",
                Tone.Info)
            // The empty message sits below the banner instead of replacing it.
            if (reviews.isEmpty()) Text("확인할 연결이 없어요.", color = FlexColors.Grey600,
                style = MaterialTheme.typography.bodyLarge)
        }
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

/**
 * "name_phone" and "both" give the same text, and any unknown value falls back to the generic one.
 */
private fun matchText(match: String) = when (match) {
    "name_phone", "both" -> "이름과 번호가 같아요"
    "name" -> "이름이 같아요"
    "phone" -> "번호가 같아요"
    else -> "비슷해요"
}
