package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.velnerio.core.server.model.User
import com.velnerio.desktop.ui.table.SortState
import kotlinx.coroutines.launch

/**
 * "name_phone" and "both" give the same text, and any unknown value falls back to the generic one.
 */
private fun matchText(match: String) = when (match) {
    "name_phone", "both" -> "이름과 번호가 같아요"
    "name" -> "이름이 같아요"
    "phone" -> "번호가 같아요"
    else -> "비슷해요"
}

@Composable
fun PeopleScreen(model: PeopleModel) {
    val state by model.state.collectAsState()
    // These hold only while the screen stays in composition, and leaving it resets tab, search,
    // sort and any open dialog.
    var tab by remember { mutableStateOf(PeopleTab.PEOPLE) }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(SortState()) }
    var confirm by remember { mutableStateOf<PeopleConfirm?>(null) }
    val scope = rememberCoroutineScope()
    // Sorting is not an input here, so changing the sort does not refilter.
    val filtered = remember(state.people, query, tab) {
        filterPeople(state.people, query, tab)
    }
    val columns = remember { userColumns() }

    Column(Modifier.fillMaxSize().padding(horizontal = 22.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TabBar(
                tabs = PeopleTab.entries,
                selected = tab,
                onSelect = { tab = it },
            )
            Spacer(Modifier.width(12.dp))
            Box(Modifier.width(240.dp)) {
                TextInput(
                    value = query, onValueChange = { query = it },
                    placeholder = "사람, 연락처로 찾기", leading = "🔎",
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        SelectableTable(
            items = filtered, columns = columns, rowKey = { it.id }, modifier = Modifier.weight(1f),
            // Work on the selected rows runs in the screen's coroutine scope.
            onSelectionAction = { sel -> scope.launch { model.removeUsers(sel) } },
            sort = sort, onSortChange = { sort = it },
            search = query,
            empty = "사람이 아직 없어요.",
            expand = { user ->
                PersonPanel(
                    user,
                    onSave = { draft -> scope.launch { model.saveUser(user, draft) } },
                    onPermission = { perm, on -> scope.launch { model.setPermission(user, perm, on) } },
                    onConfirm = { confirm = it },
                )
            },
        )
        // Approving runs at once, while rejecting first opens the confirm dialog.
        RoleRequestList(
            requests = state.roleRequests,
            onApprove = { r -> scope.launch { model.approveRoleRequest(r) } },
            onReject = { confirm = PeopleConfirm.Reject(it) },
        )
        // Linking goes through the confirm dialog, while approving runs at once.
        LinkReviewList(
            reviews = state.linkReviews,
            onLink = { confirm = PeopleConfirm.Link(it) },
            onApprove = { r -> scope.launch { model.approveLinkReview(r) } },
        )
    }

    // Copied to a local val because a delegated var cannot be smart-cast, so the null check would
    // not make it non-null.
    val target = confirm
    if (target != null) {
        PeopleConfirmDialog(target = target, model = model, onDismiss = { confirm = null })
    }
}

@Composable
private fun PersonPanel(
    user: User,
    onSave: (PersonDraft) -> Unit,
    onPermission: (String, Boolean) -> Unit,
    onConfirm: (PeopleConfirm) -> Unit,
) {
    // Keyed on user.id only, so unsaved edits survive recomposition and refreshed user data, and
    // reset only when the panel shows a different user.
    var draft by remember(user.id) { mutableStateOf(PersonDraft.from(user)) }
    Column {
        PersonForm(draft, onChange = { draft = it })
        PermissionEditor(user, onToggle = onPermission)
        // The draft is read when save runs, so it sends the latest edits.
        PersonActions(user, onSave = { onSave(draft) }, onConfirm = onConfirm)
    }
}

/**
 * Columns without a sortKey cannot be sorted.
 */
private fun userColumns(): List<TableColumn<User>> = listOf(
    TableColumn("이름", 1.3f, text = { it.name }, sortKey = { it.name }),
    TableColumn("로그인", 0.9f, text = { it.loginId.orEmpty() }, sortKey = { it.loginId }),
    // Plain members show "member" only when they have no other role.
    TableColumn("역할", 1.4f, text = { u ->
        u.roles.filter { it != "member" }.ifEmpty { listOf("member") }
            .joinToString("·") { PermissionRules.roleLabel(it) }
    }),
    TableColumn(
        "상태", 0.8f,
        text = { if (it.isSuspended) "정지" else if (it.mustChangePassword) "임시 비밀번호" else "사용 중" },
        sortKey = { it.status },
    ),
    TableColumn("PC 작업", 0.8f, text = { if (it.has("pc.use")) "허용" else "" }),
    TableColumn("연락처", 1f, text = { it.phone.orEmpty() }),
    TableColumn("마지막 접속", 1f, text = { timeText(it.lastLoginAt) }, sortKey = { it.lastLoginAt }),
    TableColumn("만든 날", 0.8f, text = { timeText(it.createdAt).take(10) }, sortKey = { it.createdAt }),
)
