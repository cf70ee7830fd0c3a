package com.velnerio.desktop.admin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.User
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.desktop.ui.table.TableLogic
import kotlinx.coroutines.launch

// 사용자 표의 열 정의. 정렬 키가 없는 열(역할·PC·전화번호)은 정렬되지 않는다.
private fun userColumns(): List<TableColumn<User>> = listOf(
    TableColumn("name", "이름", 120.dp, text = { it.name }, sortKey = { it.name }),
    // 아이디(로그인).
    TableColumn("login", "아이디", 120.dp, text = { it.loginId ?: "—" }, sortKey = { it.loginId }),
    // 역할 — 빈 목록은 "—".
    TableColumn("roles", "역할", 150.dp, text = { u -> if (u.roles.isEmpty()) "—" else u.roles.joinToString(", ") { PermissionRules.roleLabel(it) } }),
    TableColumn("status", "상태", 80.dp,
        text = { if (it.isSuspended) "정지" else if (it.mustChangePassword) "임시 비밀번호" else "사용 중" },
        sortKey = { it.status }),
    // PC 프로그램 권한.
    TableColumn("pc", "PC", 60.dp, text = { if (it.has("pc.use")) "허용" else "" }),
    TableColumn("phone", "전화번호", 130.dp, text = { it.phone ?: "—" }),
    TableColumn("last", "마지막 로그인", 150.dp,
        text = { u -> u.lastLoginAt?.let { timeText(it) } ?: "—" },
        sortKey = { it.lastLoginAt }),
    TableColumn("created", "가입", 110.dp, text = { timeText(it.createdAt).take(10) }, sortKey = { it.createdAt }),
)


@Composable
fun PeopleScreen(model: PeopleModel, context: FeatureContext) {
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Tab, query, sort and pending confirmation live only in this composition and reset when the
    // screen is left.
    val tab = remember { mutableStateOf(PeopleTab.PEOPLE) }
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf<SortState?>(null) }
    val confirm = remember { mutableStateOf<PeopleConfirm?>(null) }
    // Built once, so the index and the view always use the same columns.
    val columns = remember { userColumns() }
    // 검색 인덱스 — 사용자 목록이 바뀔 때만 재생성.
    val index = remember(state.users) { TableLogic.searchIndex(state.users, columns) }
    // Rebuilt only when the users, the query or the sort change. The index is left out of the keys
    // because it is already keyed on the same user list.
    val visible = remember(state.users, query.value, sort.value) {
        TableLogic.view(state.users, columns, query.value, sort.value, index)
    }
    // Remembered so LoadGate gets the same callback on every recomposition. The reload runs in the
    // screen's scope and is cancelled when the screen leaves composition.
    val retry: () -> Unit = remember(scope, model) { { scope.launch { loadPeople(model) } } }
    LoadGate(state.load, retry) {
        PeopleScreenContent(scope, model, state, tab, query, visible, columns, context, sort, confirm)
    }
}


/**
 * 선택한 사용자의 계정 편집 패널.
 * draft 를 편집하고, 원본과 달라졌는지(dirty)를 본문에 넘긴다.
 * [isMe] 면 자기 자신의 패널이다.
 */
@Composable
internal fun PersonPanel(
    user: User, state: PeopleState, isMe: Boolean,
    onSave: (PersonDraft) -> Unit,
    onPermission: (alias: String, enabled: Boolean) -> Unit,
    onConfirm: (PeopleConfirm) -> Unit,
    onCloseTemp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 행이 바뀌거나 version 이 바뀌면 draft 초기화.
    val draft = remember(user.id, user.version) { mutableStateOf(PersonDraft.of(user)) }
    // Dirty means the draft differs from the user: a non-null patch means there is at least one
    // change to send.
    val dirty = PeopleModel.patchOf(user, draft.value) != null
    FlexCard(modifier, 20) {
        PersonPanelContent(
            user,
            isMe,
            state,
            draft,
            dirty,
            onConfirm,
            onCloseTemp,
            onSave,
            { p, on -> onPermission(p.key, on) }
        )
    }
}
