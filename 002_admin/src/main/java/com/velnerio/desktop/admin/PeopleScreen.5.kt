package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton

// One pending role request with its details and approve/reject buttons.
@Composable
internal fun RequestCard(r: RoleRequest, busy: Boolean, onApprove: (RoleRequest) -> Unit, onReject: (RoleRequest) -> Unit) {
    FlexCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the text take the leftover width while the buttons keep their natural
            // size.
            Column(Modifier.weight(1f)) {
                // A request with no user shows "?" as the name.
                Text("${r.user?.name ?: "?"} · ${PermissionRules.roleLabel(r.role)} 신청", color = FlexColors.Grey900, style = MaterialTheme.typography.titleSmall)
                // Null parts and a blank note are dropped before joining, so no empty segment or
                // doubled " · " separator appears.
                Text(listOfNotNull(r.user?.phone, timeText(r.createdAt), r.note?.takeIf { it.isNotBlank() }?.let { "메모: $it" })
                    .joinToString(" · "),
                    color = FlexColors.Grey600, style = MaterialTheme.typography.bodySmall)
                // Approval only turns on the role's base permissions; anything else is switched on
                // afterwards in the people tab.
                Text("승인하면 ${PermissionRules.roleLabel(r.role)} 기본 권한이 켜져요. 그 밖의 권한은 승인 뒤 사람 탭에서 켜요.",
                    color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
            }
            // Both buttons share the busy flag, so while either action is running neither approve
            // nor reject can be pressed again.
            SecondaryButton("거절", { onReject(r) }, enabled = !busy)
            Spacer(Modifier.width(8.dp))
            PrimaryButton("승인", { onApprove(r) }, enabled = !busy)
        }
    }
}
