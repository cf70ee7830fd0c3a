/*
 * Renders an admin screen for managing accounts, with three tabs: a searchable, sortable people
 * table with an edit panel for the selected person, pending role requests, and account/member link
 * reviews. PeopleScreen collects the model's state and keeps UI-only state (tab, query, sort,
 * pending confirmation) in remembered MutableStates, which it passes down to PeopleScreenContent.
 * Actions run as coroutines on the screen's scope that call the model's suspend functions. Riskier
 * actions first go through confirmState: an ask/onConfirm callback stores a PeopleConfirm,
 * PeopleScreenContent draws the matching ConfirmCard over the screen, and the primary button
 * clears the card before it launches the action. The person panel edits a local draft, and its
 * permission switches stay disabled while that draft has unsaved changes.
 */
package com.velnerio.desktop.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.DetailRow
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.FlexField
import com.velnerio.desktop.ui.FlexShapeTokens
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SearchBox
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import com.velnerio.desktop.ui.table.TableLogic
import kotlinx.coroutines.CoroutineScope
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


/**
 * Entry composable. It derives the visible rows from the model's users plus the local query and
 * sort, and shows the content only through LoadGate, giving it a retry that reloads the people
 * data.
 */
@Composable
fun PeopleScreen(model: PeopleModel, context: FeatureContext) {
    // Each new state emitted by the model recomposes the screen, so every value below is computed
    // from the latest users, requests and reviews.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // These remember calls have no keys, so tab, query, sort and pending confirmation survive
    // recomposition but start over (people tab, empty query, no sort, no card) when the screen
    // leaves composition.
    val tab = remember { mutableStateOf(PeopleTab.PEOPLE) }
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf<SortState?>(null) }
    val confirm = remember { mutableStateOf<PeopleConfirm?>(null) }
    // Built once, so the same column list is used for the search index and the view on every
    // recomposition.
    val columns = remember { userColumns() }
    // 검색 인덱스 — 사용자 목록이 바뀔 때만 재생성.
    val index = remember(state.users) { TableLogic.searchIndex(state.users, columns) }
    // Filtering and sorting rerun only when the users, the query text or the sort change. Typing
    // in the search box reuses the index built above, which is rebuilt only when the user list
    // changes.
    val visible = remember(state.users, query.value, sort.value) {
        TableLogic.view(state.users, columns, query.value, sort.value, index)
    }
    // Keyed on scope and model so LoadGate gets the same lambda across recompositions. Each call
    // launches a fresh loadPeople.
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
    onPermission: (permission: String, enabled: Boolean) -> Unit,
    onConfirm: (PeopleConfirm) -> Unit,
    onCloseTemp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 행이 바뀌거나 version 이 바뀌면 draft 초기화.
    val draft = remember(user.id, user.version) { mutableStateOf(PersonDraft.of(user)) }
    // patchOf returns null when the draft matches the user, so any non-null patch means unsaved
    // edits. For example, changing only the name gives a patch, so dirty is true: Save turns on
    // and the permission switches turn off until the edit is saved or reverted.
    val dirty = PeopleModel.patchOf(user, draft.value) != null
    FlexCard(modifier, 20) {
        // The content reports a PermissionRules.Info, and this adapter passes only its key string
        // up to onPermission.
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

/**
 * Lists pending role requests. While busy is true, every card's approve and reject buttons are
 * disabled.
 */
@Composable
internal fun RequestList(
    requests: List<RoleRequest>,
    busy: Boolean,
    onApprove: (RoleRequest) -> Unit,
    onReject: (RoleRequest) -> Unit,
) {
    // With no requests, only the message is shown and the function returns before the list is
    // built.
    if (requests.isEmpty()) {
        Text("승인을 기다리는 신청이 없어요.", color = FlexColors.Grey600, style = MaterialTheme.typography.bodyLarge)
        return
    }
    // A plain scrolling Column, not a lazy list, so every request card is composed at once.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        requests.forEach { r ->
            RequestCard(r, busy, onApprove, onReject)
        }
    }
}

/** 사람 한 명의 상세. 이름·전화번호·생년월일·역할, 권한, 계정 상태와 로그인한 기기를 보여 준다. */
@Composable
internal fun ColumnScope.PersonPanelContent(
    user: User,
    isMe: Boolean,
    state: PeopleState,
    draft: MutableState<PersonDraft>,
    dirty: Boolean,
    onConfirm: (PeopleConfirm) -> Unit,
    onCloseTemp: () -> Unit,
    onSave: (PersonDraft) -> Unit,
    onPermission: (PermissionRules.Info, Boolean) -> Unit,
) {
    // Each section below reads either draft (unsaved edits) or user (saved values). Switches and
    // details that depend on the server copy use user, so they do not follow the draft until it is
    // saved.
    Column(
        // 내용이 길면 패널 안에서 스크롤한다.
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // The marker is appended only on the signed-in user's own panel.
        Text(
            text = user.name + if (isMe) " (나)" else "",
            color = FlexColors.Grey900,
            style = MaterialTheme.typography.titleLarge,
        )
        // take(10) keeps only the first ten characters of timeText's output for the join date, the
        // same trim the table's join column uses.
        Text(
            text = "아이디 ${user.loginId ?: "-"} · 가입 ${timeText(user.createdAt).take(10)}",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodySmall,
        )

        // 이 사람에게 방금 발급한 임시 비밀번호만 보여 준다.
        state.tempPassword?.takeIf { it.userId == user.id }?.let { t ->
            Spacer(Modifier.height(8.dp))
            // Shown only while state.tempPassword belongs to this user. Selecting another person
            // hides it, because its userId no longer matches.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(FlexShapeTokens.Banner)
                    .background(FlexColors.Orange50)
                    .padding(12.dp),
            ) {
                Text(
                    text = "${t.userName}님 임시 비밀번호 (한 번만 보여요)",
                    color = FlexColors.Orange600,
                    style = MaterialTheme.typography.labelLarge,
                )
                // SelectionContainer makes the password text selectable so it can be copied off
                // the screen.
                SelectionContainer {
                    Text(
                        text = t.value,
                        color = FlexColors.Grey900,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "직접 만나서 알려 주세요.",
                        color = FlexColors.Grey600,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Closing goes through onCloseTemp. PeopleScreenContent wires that to
                    // closeTempPasswordAction(model).
                    LinkButton("다 알려 줬어요 (닫기)", onCloseTemp)
                }
            }
        }

        SectionTitle("이름·전화번호·생년월일")
        // Every edit replaces the draft with a copy. Because draft is a MutableState, the panel
        // recomposes and recomputes dirty on each keystroke.
        FlexField("이름", draft.value.name, { draft.value = draft.value.copy(name = it) })
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only digits are kept, up to 11. For example, typing "010-1234-5678" stores
            // "01012345678".
            FlexField(
                label = "전화번호",
                value = draft.value.phone,
                onValueChange = { draft.value = draft.value.copy(phone = it.filter(Char::isDigit).take(11)) },
                modifier = Modifier.weight(1f),
                placeholder = "01000000000",
            )
            // Digits and hyphens are kept, up to 10 characters. "1990.01.31" becomes "19900131".
            // The date format itself is not checked here.
            FlexField(
                label = "생년월일",
                value = draft.value.birthDate,
                onValueChange = { draft.value = draft.value.copy(birthDate = it.filter { c -> c.isDigit() || c == '-' }.take(10)) },
                modifier = Modifier.weight(1f),
                placeholder = "1990-01-31",
            )
        }

        SectionTitle("역할")
        // Every role except "member" gets a switch that adds the role to, or removes it from, the
        // draft's role set. On one's own panel the admin row is given a lockedReason.
        PermissionRules.roles.filter { it != "member" }.forEach { role ->
            SwitchRow(
                label = PermissionRules.roleLabel(role),
                checked = role in draft.value.roles,
                onChange = {
                    val next = if (it) draft.value.roles + role else draft.value.roles - role
                    draft.value = draft.value.copy(roles = next)
                },
                lockedReason = if (isMe && role == "admin") "내 관리자 역할은 여기서 뺄 수 없어요" else null,
            )
        }
        // 프로 역할이 있으면 담당 회원 수와 역할을 뺄 때의 영향을 알려 준다.
        if ("pro" in user.roles) {
            // A pro with no entry in state.pros shows a count of 0.
            val proStat = state.pros.firstOrNull { it.id == user.id }
            val memberCount = proStat?.memberCount ?: 0
            Text(
                text = "담당 회원 ${memberCount}명. 프로 역할을 빼거나 사용을 멈추면 그 회원들의 담당 프로가 " +
                    "비워지고 대화방이 닫혀요. 담당 프로는 회원 메뉴에서 바꿔요.",
                color = FlexColors.Grey600,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Save sends the whole current draft, and only while dirty and not busy. The button
            // shows a loading label while the model is busy.
            PrimaryButton(
                text = if (state.busy) "저장하는 중" else "저장",
                onClick = { onSave(draft.value) },
                loading = state.busy,
                enabled = dirty && !state.busy,
            )
            if (dirty) {
                // sync copies the user's saved name, phone, birth date and roles back into the
                // draft. That clears dirty and hides this link again.
                LinkButton("되돌리기", onClick = { draft.value = draft.value.sync(user) })
            }
        }

        SectionTitle("권한 (누르면 바로 저장돼요)")
        // "member" is always added, so lockedReason sees the implicit member role even though the
        // role switches above never list it.
        val roleSet = user.roles.toSet() + "member"
        // A permission switch's checked state comes from the user's saved permissions. A toggle
        // shows its new position only after the model's state brings the updated user.
        val effective = user.permissions.toSet()
        // groupBy keeps groups in the order they first appear in PermissionRules.all, and items
        // keep their order within each group.
        PermissionRules.all.groupBy { it.group }.forEach { (group, items) ->
            Text(
                text = group,
                modifier = Modifier.padding(top = 6.dp),
                color = FlexColors.Grey600,
                style = MaterialTheme.typography.labelLarge,
            )
            // A toggle calls onPermission at once with no confirmation step, which is why the
            // section title says changes save immediately.
            items.forEach { p ->
                SwitchRow(
                    label = p.label,
                    checked = p.key in effective,
                    onChange = { onPermission(p, it) },
                    lockedReason = PermissionRules.lockedReason(roleSet, p.key),
                    // 저장 중이거나 저장하지 않은 변경이 있으면 권한을 바꿀 수 없다.
                    enabled = !state.busy && !dirty,
                )
            }
        }
        // Explains why the switches above are disabled while the draft has unsaved edits.
        if (dirty) {
            Text(
                text = "이름·역할을 먼저 저장하면 권한을 바꿀 수 있어요.",
                color = FlexColors.Orange600,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SectionTitle("계정")
        DetailRow("상태", if (user.isSuspended) "사용 멈춤" else "사용 중")
        DetailRow("마지막 로그인", timeText(user.lastLoginAt))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Suspend and temporary-password buttons are hidden on one's own panel.
            if (!isMe) {
                // The confirmation carries the target state. A suspended user gets Suspend(user,
                // false), an active user gets Suspend(user, true).
                SecondaryButton(
                    text = if (user.isSuspended) "다시 쓰게 하기" else "사용 멈추기",
                    onClick = { onConfirm(PeopleConfirm.Suspend(user, !user.isSuspended)) },
                    enabled = !state.busy,
                )
            }
            // 임시 비밀번호 발급은 확인을 거친다.
            if (!isMe) {
                SecondaryButton(
                    text = "임시 비밀번호",
                    onClick = { onConfirm(PeopleConfirm.TempPassword(user)) },
                    enabled = !state.busy,
                )
            }
        }

        // The device section has three states: loading while devices is null and there is no
        // error, the empty message for a null or empty list, and the list otherwise. An error
        // banner can appear together with the empty message.
        SectionTitle("로그인한 기기")
        state.devicesError?.let { Banner(it, Tone.Warning) }
        val devices = state.devices
        // Example: devices null with devicesError set skips loading, shows the banner, then "no
        // devices", because isNullOrEmpty treats null as empty.
        if (devices == null && state.devicesError == null) {
            Text("불러오는 중…", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
        } else if (devices.isNullOrEmpty()) {
            Text("로그인한 기기가 없어요.", color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
        } else {
            // After the checks above, devices is known here to be non-null and non-empty.
            devices.forEach { d ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = (d.name.ifBlank { "이름 없는 기기" }) +
                                " · " + (if (d.isDesktop) "PC" else "폰"),
                            color = FlexColors.Grey900,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = "마지막 사용 ${timeText(d.lastUsedAt)}",
                            color = FlexColors.Grey500,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only devices still marked as logged in get a disconnect link. Others are
                    // listed without an action.
                    if (d.loggedIn) {
                        // Disconnect goes through a confirmation card. The link is disabled while
                        // busy.
                        LinkButton("끊기", { onConfirm(PeopleConfirm.Disconnect(user, d)) }, !state.busy)
                    }
                }
            }
        }
        // Log out of all devices appears whenever any device is listed, even if none of them is
        // marked as logged in.
        if (!devices.isNullOrEmpty()) {
            SecondaryButton(
                text = "모든 기기에서 로그아웃",
                onClick = { onConfirm(PeopleConfirm.LogoutAll(user)) },
                enabled = !state.busy,
            )
        }
    }
}

/**
 * Resets only the four editable fields from the saved user. Any other PersonDraft fields keep
 * their draft values. Null phone and birth date become empty strings, matching the text fields.
 */
private fun PersonDraft.sync(user: User): PersonDraft = copy(
    name = user.name,
    phone = user.phone.orEmpty(),
    birthDate = user.birthDate.orEmpty(),
    roles = user.roles.toSet(),
)

// One pending role request with its details and approve/reject buttons.
@Composable
internal fun RequestCard(r: RoleRequest, busy: Boolean, onApprove: (RoleRequest) -> Unit, onReject: (RoleRequest) -> Unit) {
    // Approve calls onApprove directly. Reject calls onReject, which PeopleScreenContent turns
    // into a confirmation card.
    FlexCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A request with no user shows "?" in place of the name.
                Text("${r.user?.name ?: "?"} · ${PermissionRules.roleLabel(r.role)} 신청", color = FlexColors.Grey900, style = MaterialTheme.typography.titleSmall)
                // listOfNotNull drops a missing phone and a blank note, which takeIf turns into
                // null. For example, with phone null and note "  ", only the time is shown.
                Text(listOfNotNull(r.user?.phone, timeText(r.createdAt), r.note?.takeIf { it.isNotBlank() }?.let { "메모: $it" })
                    .joinToString(" · "),
                    color = FlexColors.Grey600, style = MaterialTheme.typography.bodySmall)
                // Approval only turns on the role's base permissions; anything else is switched on
                // afterwards in the people tab.
                Text("승인하면 ${PermissionRules.roleLabel(r.role)} 기본 권한이 켜져요. 그 밖의 권한은 승인 뒤 사람 탭에서 켜요.",
                    color = FlexColors.Grey500, style = MaterialTheme.typography.bodySmall)
            }
            // Both buttons are disabled while busy.
            SecondaryButton("거절", { onReject(r) }, enabled = !busy)
            Spacer(Modifier.width(8.dp))
            PrimaryButton("승인", { onApprove(r) }, enabled = !busy)
        }
    }
}

// Pending account/member link reviews: each card shows the signed-up account, the matching
// member record and how they matched, with actions to dismiss or link them.
@Composable
internal fun ReviewList(
    reviews: List<LinkReview>,
    busy: Boolean,
    onLink: (LinkReview) -> Unit,
    onDismiss: (LinkReview) -> Unit,
) {
    // The first lazy item holds the banner and, when the list is empty, the empty message, so the
    // banner is shown in both cases.
    LazyColumn {
        item {
            Banner("문자 인증이 없어서 이름이나 번호가 같아도 자동으로 연결하지 않아요. 같은 사람이 맞는지 확인하고 연결해 주세요.",
                Tone.Info)
            if (reviews.isEmpty()) Text("확인할 연결이 없어요.", color = FlexColors.Grey600,
                style = MaterialTheme.typography.bodyLarge)
        }
        // items is called without a key, so cards are tracked by their position in the list.
        items(reviews) { review ->
            FlexCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "가입한 계정: ${review.user.name} · ${review.user.phone ?: "번호 없음"}",
                            style = MaterialTheme.typography.titleSmall,
                            color = FlexColors.Grey900,
                        )
                        Text(
                            "회원 기록: ${review.member.name} · ${review.member.phone ?: "번호 없음"}" +
                                " · 계약 ${review.member.contractCount}건" +
                                " · 담당 ${review.member.mainPro?.name ?: "없음"}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = FlexColors.Grey700,
                        )
                        // The match code is turned into a sentence by matchText. Any code it does
                        // not know is shown as the generic "similar" text.
                        Text(
                            "${matchText(review.match)} · ${timeText(review.createdAt)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = FlexColors.Grey500,
                        )
                    }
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
 * Maps a review's match code to its label. "name_phone" and "both" share a label, and any other
 * string falls through to else.
 */
private fun matchText(match: String) = when (match) {
    "name_phone", "both" -> "이름과 번호가 같아요"
    "name" -> "이름이 같아요"
    "phone" -> "번호가 같아요"
    else -> "비슷해요"
}

/** 사람 화면 — 탭(사람·승인 대기·회원 연결 확인) + 표 + 상세 패널 + 확인 카드. */
@Composable
internal fun PeopleScreenContent(
  scope: CoroutineScope, model: PeopleModel, state: PeopleState, tabState: MutableState<PeopleTab>,
  queryState: MutableState<String>, visible: List<User>, columns: List<TableColumn<User>>, context: FeatureContext,
  sortState: MutableState<SortState?>, confirmState: MutableState<PeopleConfirm?>
) {
  // Read once per composition. Because it reads a MutableState, setting or clearing the
  // confirmation recomposes this function.
  val confirm = confirmOf(confirmState)
  Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The reviews tab is listed only when state.reviews is non-null. The people and requests
        // tabs always appear, each with its current count.
        val tabs = buildList {
          add(PeopleTab.PEOPLE to "사람 ${state.users.size}")
          add(PeopleTab.REQUESTS to "승인 대기 ${state.requests.size}")
          state.reviews?.let { add(PeopleTab.REVIEWS to "회원 연결 확인 ${it.size}") }
        }
        ChipRow(tabs, tabOf(tabState)) { setTab(tabState, it) }
        Spacer(Modifier.weight(1f))
        // The search box appears only on the people tab. The query is kept when switching tabs and
        // still filters the table when coming back.
        if (tabOf(tabState) == PeopleTab.PEOPLE) {
          SearchBox(queryOf(queryState), { setQuery(queryState, it) }, placeholder = "검색: 이름·아이디·번호")
        }
      }
      MessageLine(state.message, state.messageIsError)
      when (tabOf(tabState)) {
        PeopleTab.PEOPLE -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
          // selection holds at most one id (empty when nothing is selected). A selection change
          // launches selectPerson, so the panel follows the model's selected user, not the table's
          // own state.
          FlexDataTable(
            items = visible, columns = columns, rowKey = { it.id }, selection = setOfNotNull(state.selectedId),
            onSelectionChange = remember(scope, model) { { sel -> scope.launch { selectPerson(model, sel) } } },
            tableId = "people", prefs = context.prefs,
            sort = sortOf(sortState), onSortChange = remember { { setSort(sortState, it) } },
            modifier = Modifier.weight(1f).fillMaxHeight(), multiSelect = false, emptyText = "조건에 맞는 사람이 없어요."
          )
          // The panel appears only while a person is selected. isMe marks the row of the
          // signed-in user.
          state.selected?.let { person ->
            PersonPanel(
              user = person, state = state, isMe = person.id == context.user.id,
              onSave = remember(scope, model, person) { { draft -> scope.launch { savePerson(model, person, draft) } } },
              onPermission = remember(scope, model, person) { { permission, on -> scope.launch { setPermission(model, person, permission, on) } } },
              onConfirm = remember { { next -> askConfirm(confirmState, next) } },
              onCloseTemp = remember(model) { closeTempPasswordAction(model) },
              modifier = Modifier.width(460.dp).fillMaxHeight()
            )
          }
        }
        // Approving runs at once, while rejecting first opens a Reject confirmation card.
        PeopleTab.REQUESTS -> RequestList(
          requests = state.requests, busy = state.busy,
          onApprove = remember(scope, model) { { request -> scope.launch { approveRequest(model, request) } } },
          onReject = remember { { request -> askRejectRequest(confirmState, request) } }
        )
        // The tab may still be REVIEWS when reviews is null, so null is passed as an empty list.
        // Linking asks for confirmation, while dismissing runs at once.
        PeopleTab.REVIEWS -> ReviewList(
          reviews = state.reviews ?: emptyList(), busy = state.busy,
          onLink = remember { { review -> askLink(confirmState, review) } },
          onDismiss = remember(scope, model) { { review -> scope.launch { dismissLink(model, review) } } }
        )
      }
    }
    // Drawn after the Column inside the Box, so the card sits on top of the tabs and content.
    confirm?.let { current ->
      val closeConfirm = remember { { setConfirm(confirmState, null) } }
      // Every branch has the same shape: onPrimary first closes the card, then launches the
      // matching model action. Each is keyed on current, so a new confirmation gets a new lambda
      // holding its own target.
      when (current) {
        is PeopleConfirm.Suspend -> {
          // on is true when the action will suspend the user. It picks the wording and marks the
          // card destructive, and it is false when re-enabling.
          val on = current.suspend
          ConfirmCard(
            if (on) "${current.user.name}님 사용을 멈출까요?" else "${current.user.name}님을 다시 쓰게 할까요?",
            if (on) "지금 로그인한 모든 기기에서 바로 로그아웃되고, 다시 허락할 때까지 로그인할 수 없어요. 프로였다면 담당 회원의 담당 프로가 비워져요." else "다시 로그인할 수 있어요.",
            primaryLabel = if (on) "사용 멈추기" else "다시 쓰게 하기",
            onPrimary = remember(scope, model, current) {
              { closeConfirm(); scope.launch { setSuspended(model, current) } }
            },
            onDismiss = closeConfirm,
            destructive = on
          )
        }
        is PeopleConfirm.TempPassword -> ConfirmCard(
          "${current.user.name}님 임시 비밀번호를 만들까요?",
          "지금 쓰는 비밀번호는 더 이상 안 되고, 모든 기기에서 로그아웃돼요. 임시 비밀번호는 이 화면에 한 번만 보여요. 직접 만나서 알려 주세요(문자로 보내지 않아요). 24시간 안에 로그인해서 새 비밀번호로 바꿔야 해요.",
          primaryLabel = "만들기",
          onPrimary = remember(scope, model, current) {
            { closeConfirm(); scope.launch { tempPassword(model, current) } }
          },
          onDismiss = closeConfirm
        )
        is PeopleConfirm.LogoutAll -> ConfirmCard(
          "${current.user.name}님을 모든 기기에서 로그아웃시킬까요?",
          "폰과 PC 모두 다음 요청부터 로그인 화면이 나와요. 비밀번호는 그대로예요.",
          primaryLabel = "모두 로그아웃",
          onPrimary = remember(scope, model, current) {
            { closeConfirm(); scope.launch { logoutAll(model, current) } }
          },
          onDismiss = closeConfirm
        )
        is PeopleConfirm.Disconnect -> ConfirmCard(
          "이 기기의 로그인을 끊을까요?",
          "${current.device.name.ifBlank { "기기" }} (${if (current.device.isDesktop) "PC" else "폰"})에서 다음 요청부터 다시 로그인해야 해요.",
          primaryLabel = "끊기",
          onPrimary = remember(scope, model, current) {
            { closeConfirm(); scope.launch { disconnectAction(model, current) } }
          },
          onDismiss = closeConfirm
        )
        is PeopleConfirm.Reject -> ConfirmCard(
          "역할 신청을 거절할까요?",
          "${current.request.user?.name ?: ""}님의 ${PermissionRules.roleLabel(current.request.role)} 신청을 거절해요.",
          primaryLabel = "거절",
          onPrimary = remember(scope, model, current) {
            { closeConfirm(); scope.launch { rejectAction(model, current) } }
          },
          onDismiss = closeConfirm
        )
        is PeopleConfirm.Link -> ConfirmCard(
          "이 계정을 회원 기록에 연결할까요?",
          "가입한 ${current.review.user.name}님 계정과 회원 기록 ${current.review.member.name}(${current.review.member.phone ?: "번호 없음"})을 같은 사람으로 연결해요. 연결하면 그 회원의 계약·레슨 기록을 본인이 볼 수 있어요. 같은 사람인지 꼭 확인해 주세요.",
          primaryLabel = "연결하기",
          onPrimary = remember(scope, model, current) {
            { closeConfirm(); scope.launch { linkAction(model, current) } }
          },
          onDismiss = closeConfirm
        )
      }
    }
  }
}

// State accessors used by the body above.
private fun confirmOf(confirmState: MutableState<PeopleConfirm?>) = confirmState.value
/**
 * Setting null closes the overlay. askConfirm and the two ask helpers below do the same assignment
 * with a non-null value, which opens a card. Reject and Link wrap the request or review in their
 * PeopleConfirm case.
 */
private fun setConfirm(confirmState: MutableState<PeopleConfirm?>, c: PeopleConfirm?) { confirmState.value = c }
private fun askConfirm(confirmState: MutableState<PeopleConfirm?>, c: PeopleConfirm) { confirmState.value = c }
private fun askRejectRequest(confirmState: MutableState<PeopleConfirm?>, r: RoleRequest) { confirmState.value = PeopleConfirm.Reject(r) }
private fun askLink(confirmState: MutableState<PeopleConfirm?>, rv: LinkReview) { confirmState.value = PeopleConfirm.Link(rv) }
/**
 * The tab, query and sort helpers read and write their MutableState. Because each write goes
 * through state, it recomposes the readers in PeopleScreen and PeopleScreenContent.
 */
private fun tabOf(tabState: MutableState<PeopleTab>) = tabState.value
private fun setTab(tabState: MutableState<PeopleTab>, t: PeopleTab) { tabState.value = t }
private fun queryOf(queryState: MutableState<String>) = queryState.value
private fun setQuery(queryState: MutableState<String>, q: String) { queryState.value = q }
private fun sortOf(sortState: MutableState<SortState?>) = sortState.value
private fun setSort(sortState: MutableState<SortState?>, s: SortState) { sortState.value = s }
