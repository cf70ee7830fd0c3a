package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.SearchBox
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 사람 화면 — 탭(사람·승인 대기·회원 연결 확인) + 표 + 상세 패널 + 확인 카드. */
@Composable
internal fun PeopleScreenContent(
  scope: CoroutineScope, model: PeopleModel, state: PeopleState, tabState: MutableState<PeopleTab>,
  queryState: MutableState<String>, visible: List<User>, columns: List<TableColumn<User>>, context: FeatureContext,
  sortState: MutableState<SortState?>, confirmState: MutableState<PeopleConfirm?>
) {
  val confirm = confirmOf(confirmState)
  Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        val tabs = buildList {
          add(PeopleTab.PEOPLE to "사람 ${peopleStateOf(state).users.size}")
          add(PeopleTab.REQUESTS to "승인 대기 ${peopleStateOf(state).requests.size}")
          // The review tab chip is added only when reviews is non-null. With null reviews no count
          // is shown and the tab cannot be picked from the chips.
          peopleStateOf(state).reviews?.let { add(PeopleTab.REVIEWS to "회원 연결 확인 ${it.size}") }
        }
        ChipRow(tabs, tabOf(tabState)) { setTab(tabState, it) }
        Spacer(Modifier.weight(1f))
        // The search box is shown only on the people tab, since only that tab lists users.
        if (tabOf(tabState) == PeopleTab.PEOPLE) {
          SearchBox(queryOf(queryState), { setQuery(queryState, it) }, placeholder = "검색: 이름·아이디·번호")
        }
      }
      MessageLine(peopleStateOf(state).message, peopleStateOf(state).messageIsError)
      when (tabOf(tabState)) {
        PeopleTab.PEOPLE -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
          // The selection holds at most one id and is empty when selectedId is null.
          FlexDataTable(
            items = visible, columns = columns, rowKey = { it.id }, selection = setOfNotNull(peopleStateOf(state).selectedId),
            onSelectionChange = remember(scope, model) { { sel -> scope.launch { selectPerson(model, sel) } } },
            tableId = "people", prefs = context.prefs,
            sort = sortOf(sortState), onSortChange = remember { { setSort(sortState, it) } },
            modifier = Modifier.weight(1f).fillMaxHeight(), multiSelect = false, emptyText = "조건에 맞는 사람이 없어요."
          )
          // The panel appears only while a person is selected. isSelf marks the row of the
          // signed-in user.
          peopleStateOf(state).selected?.let { person ->
            PersonPanel(
              user = person, state = peopleStateOf(state), isMe = person.id == context.user.id,
              onSave = remember(scope, model, person) { { draft -> scope.launch { savePerson(model, person, draft) } } },
              onPermission = remember(scope, model, person) { { target, confirmed -> scope.launch { setPermission(model, person, target, confirmed) } } },
              onConfirm = remember { { next -> askConfirm(confirmState, next) } },
              onCloseTemp = remember(model) { closeTempPasswordAction(model) },
              modifier = Modifier.width(460.dp).fillMaxHeight()
            )
          }
        }
        // Approving acts at once, but rejecting first goes through a confirm card.
        PeopleTab.REQUESTS -> RequestList(
          requests = peopleStateOf(state).requests, busy = peopleStateOf(state).busy,
          onApprove = remember(scope, model) { { request -> scope.launch { approveRequest(model, request) } } },
          onReject = remember { { request -> askRejectRequest(confirmState, request) } }
        )
        // Falls back to an empty list in case the review tab is still selected after reviews
        // became null.
        PeopleTab.REVIEWS -> ReviewList(
          reviews = peopleStateOf(state).reviews ?: emptyList(), busy = peopleStateOf(state).busy,
          onLink = remember { { review -> askLink(confirmState, review) } },
          onDismiss = remember(scope, model) { { review -> scope.launch { dismissLink(model, review) } } }
        )
      }
    }
    // Drawn after the Column inside the same Box, so the confirm card sits on top of the tabs and
    // table. It reads the value captured once at the start of this body.
    confirm?.let { current ->
      val closeConfirm = remember { { setConfirm(confirmState, null) } }
      when (current) {
        is PeopleConfirm.Suspend -> {
          // When suspend is true the card asks to stop use and is styled as destructive. When it
          // is false it asks to restore access and is not destructive.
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
private fun peopleStateOf(state: PeopleState) = state
private fun confirmOf(confirmState: MutableState<PeopleConfirm?>) = confirmState.value
private fun setConfirm(confirmState: MutableState<PeopleConfirm?>, c: PeopleConfirm?) { confirmState.value = c }
private fun askConfirm(confirmState: MutableState<PeopleConfirm?>, c: PeopleConfirm) { confirmState.value = c }
private fun askRejectRequest(confirmState: MutableState<PeopleConfirm?>, r: RoleRequest) { confirmState.value = PeopleConfirm.Reject(r) }
private fun askLink(confirmState: MutableState<PeopleConfirm?>, rv: LinkReview) { confirmState.value = PeopleConfirm.Link(rv) }
private fun tabOf(tabState: MutableState<PeopleTab>) = tabState.value
private fun setTab(tabState: MutableState<PeopleTab>, t: PeopleTab) { tabState.value = t }
private fun queryOf(queryState: MutableState<String>) = queryState.value
private fun setQuery(queryState: MutableState<String>, q: String) { queryState.value = q }
private fun sortOf(sortState: MutableState<SortState?>) = sortState.value
private fun setSort(sortState: MutableState<SortState?>, s: SortState) { sortState.value = s }
