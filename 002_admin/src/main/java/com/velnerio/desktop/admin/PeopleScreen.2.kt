package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.Tone

/**
 * Lists pending role requests as cards, each with approve and reject actions passed back to the
 * caller.
 */
@Composable
private fun RequestList(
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
            FlexCard(Modifier.fillMaxWidth(), padding = 16) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("${r.userName} 님이 '${r.wantedRole}' 권한을 요청했어요",
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // The organization and message lines are left out when null or blank, so cards
                    // can differ in height.
                    if (!r.organization.isNullOrBlank()) Text("소속: ${r.organization}",
                        color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
                    if (!r.message.isNullOrBlank()) Text("메시지: ${r.message}",
                        color = FlexColors.Grey800, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One shared busy flag disables every button on every card while it is
                        // true, so no second action can be started.
                        Button(onClick = { onApprove(r) }, enabled = !busy,
                            shape = MaterialTheme.shapes.large, colors = ButtonDefaults.buttonColors()) {
                            Text("승인", fontWeight = FontWeight.SemiBold)
                        }
                        OutlinedButton(onClick = { onReject(r) }, enabled = !busy,
                            shape = MaterialTheme.shapes.large) { Text("거절") }
                    }
                }
            }
        }
    }
}
/**
 * Unlike RequestList, this keeps the Column when the list is empty so the banner still shows.
 */
@Composable
private fun ReviewList(
    reviews: List<LinkReview>,
    busy: Boolean,
    onLink: (LinkReview) -> Unit,
    onDismiss: (LinkReview) -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This banner explains that matching names or numbers are never linked automatically, so
        // each link needs a manual choice.
        Banner("문자 인증이 없어서 이름이나 번호가 같아도 자동으로 연결하지 않아요. 같은 사람이 맞는지 확인하고 연결해 주세요.",
            Tone.Info)
        // The empty message sits below the banner instead of replacing it.
        if (reviews.isEmpty()) Text("확인할 연결이 없어요.", color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodyLarge)
        reviews.forEach { r ->
            FlexCard(Modifier.fillMaxWidth(), padding = 16) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("${r.incomingName}님을 ${r.existingName}님과 연결할까요?",
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text("일치한 정보: ${r.reason}",
                        color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
                    Text("같은 사람의 다른 프로필로 알 때만 연결해 주세요. 애매하면 따로 둬도 괜찮아요.",
                        color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { onLink(r) }, enabled = !busy,
                            shape = MaterialTheme.shapes.large, colors = ButtonDefaults.buttonColors()) {
                            Text("같은 사람이에요", fontWeight = FontWeight.SemiBold)
                        }
                        OutlinedButton(onClick = { onDismiss(r) }, enabled = !busy,
                            shape = MaterialTheme.shapes.large) { Text("아니예요") }
                    }
                }
            }
        }
    }
}
