package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.desktop.ui.FlexColors

/**
 * Lists pending role requests as cards, each with approve and reject actions passed back to the
 * caller.
 */
@Composable
internal fun RequestList(
    requests: List<RoleRequest>,
    busy: Boolean,
    onApprove: (RoleRequest) -> Unit,
    onReject: (RoleRequest) -> Unit,
) {
    // With no requests, only the empty message is shown and no scroll column is built.
    if (requests.isEmpty()) {
        Text("승인을 기다리는 신청이 없어요.", color = FlexColors.Grey600, style = MaterialTheme.typography.bodyLarge)
        return
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every card is composed at once inside a scrolling Column rather than a lazy list.
        requests.forEach { r ->
            RequestCard(r, busy, onApprove, onReject)
        }
    }
}
