/*
 * Shared building blocks for the admin screens: epoch-millisecond formatting plus small
 * composables for confirm dialogs, feedback banners, checkbox rows and section headings.
 * `timeText` renders timestamps through the `DateTime` pattern in `DashboardModel.KST`. The
 * composables hold no state of their own: every checked value and click goes back to the caller
 * through lambdas, and colours come from `FlexColors`.
 */
package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.OverlayCard
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Minute precision on a 24-hour clock; seconds are dropped.
 */
val DateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
val DateOnly: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

/**
 * Null, zero and negative values all yield an empty string, so a missing or unset timestamp shows
 * as blank rather than at the epoch.
 */
fun timeText(ms: Long?): String =
    if (ms == null || ms <= 0L) "" else DateTime.format(Instant.ofEpochMilli(ms).atZone(DashboardModel.KST))

@Composable
fun ConfirmCard(
    title: String, body: String, primaryLabel: String,
    onPrimary: () -> Unit, onDismiss: () -> Unit, destructive: Boolean = false,
) {
    // Dismissing the overlay and pressing the cancel button both call the same `onDismiss`.
    OverlayCard(onDismiss = onDismiss, width = 480.dp) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = FlexColors.Grey900)
        Spacer(Modifier.height(8.dp))
        // The destructive flag only recolours the body text red; the confirm button is styled the same
        // either way.
        Text(
            body, style = MaterialTheme.typography.bodyMedium,
            color = if (destructive) FlexColors.Red600 else FlexColors.Grey700,
        )
        Spacer(Modifier.height(16.dp))
        // `Alignment.End` pushes both buttons to the right with 8dp between them, putting cancel
        // left of the confirm action.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            SecondaryButton("취소", onClick = onDismiss)
            PrimaryButton(primaryLabel, onClick = onPrimary)
        }
    }
}

/** 동작 피드백 한 줄 — 성공(Info 톤)/오류(Error 톤). null 이면 아무것도 안 그림. */
@Composable
fun MessageLine(message: String?, isError: Boolean) {
    if (message != null) Banner(message, if (isError) Tone.Error else Tone.Info)
}

@Composable
fun SwitchRow(
    label: String, checked: Boolean, onChange: (Boolean) -> Unit,
    lockedReason: String? = null, enabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A non-null `lockedReason` disables the checkbox even when `enabled` is true, so a locked
        // row cannot be toggled.
        Checkbox(
            checked = checked, onCheckedChange = onChange,
            enabled = enabled && lockedReason == null,
            colors = CheckboxDefaults.colors(checkedColor = FlexColors.Blue500),
        )
        Column {
            // The grey tone depends only on `lockedReason`; a row disabled through `enabled` alone
            // keeps the normal label colour.
            Text(label, style = MaterialTheme.typography.bodyMedium,
                color = if (lockedReason == null) FlexColors.Grey900 else FlexColors.Grey500)
            if (lockedReason != null) {
                Text(lockedReason, style = MaterialTheme.typography.bodySmall, color = FlexColors.Grey400)
            }
        }
    }
}

@Composable
fun SectionTitle(text: String) {
    // The 12dp space above and 4dp below set a heading closer to the content it introduces.
    Spacer(Modifier.height(12.dp))
    Text(text, style = MaterialTheme.typography.titleSmall, color = FlexColors.Grey900)
    Spacer(Modifier.height(4.dp))
}
