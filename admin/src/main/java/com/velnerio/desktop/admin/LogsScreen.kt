/*
 * Draws an admin log viewer whose content comes from the state flow in LogsModel. The viewer has
 * three tabs: changes, access and errors. Every click launches a suspend helper (setLogTab,
 * setLogArea, setLogDateRange, setLogActorId, clearLogFilter, loadLogs, moreLogs or
 * undoAuditEntry) on a coroutine scope tied to this composition, and the screen redraws from the
 * collected state. The changes tab adds area chips, three text fields held locally until 거르기, and
 * an actor picker built from the rows already loaded. Selecting a change row opens ChangePanel. An
 * undo goes from the panel's button to model.askUndo, and then to a ConfirmCard shown while
 * state.confirm is set, which either runs undoAuditEntry or calls model.cancelUndo.
 */
package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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

import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.DetailRow
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.FlexField
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.PickerButton
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.TableColumn

import kotlinx.coroutines.launch

/** Log screen with three tabs (changes, access, errors). Changes can be
 *  filtered and, where allowed, undone after a confirmation. */

private val changeColumns = listOf(
    TableColumn<AuditEntry>("at", "때", 140.dp, sortKey = { it.createdAt }, text = { timeText(it.createdAt) }),
    TableColumn<AuditEntry>("who", "누가", 100.dp, sortKey = { it.actorName }, text = { it.actorName ?: "시스템" }),
    TableColumn<AuditEntry>("what", "무엇을", 150.dp, sortKey = { it.action }, text = { DashboardText.action(it.action) }),
    TableColumn<AuditEntry>("detail", "내용", 320.dp, text = { LogText.summary(it) }),
    TableColumn<AuditEntry>("undo", "되돌리기", 150.dp, text = {
        if (LogText.canUndo(it)) "되돌릴 수 있어요" else LogText.undoNote(it) ?: ""
    }),
)

/**
 * Only the time and actor columns get a sortKey, so only those two can be sorted; a missing actor,
 * member or count shows as an empty cell rather than a placeholder word.
 */
private val accessColumns = listOf(
    TableColumn<AccessEntry>("at", "때", 140.dp, sortKey = { it.createdAt }, text = { timeText(it.createdAt) }),
    TableColumn<AccessEntry>("who", "누가", 100.dp, sortKey = { it.actorName }, text = { it.actorName ?: "" }),
    TableColumn<AccessEntry>("what", "무엇을", 160.dp, text = { accessAction(it.action) }),
    TableColumn<AccessEntry>("member", "회원", 120.dp, text = { it.memberName ?: "" }),
    TableColumn<AccessEntry>("count", "몇 개", 70.dp, text = { it.count?.toString() ?: "" }),
)

/**
 * Only time is sortable here; status is a number and is turned into text, and a null message
 * leaves the cell blank.
 */
private val errorColumns = listOf(
    TableColumn<ErrorEntry>("at", "때", 140.dp, sortKey = { it.createdAt }, text = { timeText(it.createdAt) }),
    TableColumn<ErrorEntry>("route", "어디서", 220.dp, text = { it.route }),
    TableColumn<ErrorEntry>("status", "코드", 60.dp, text = { it.status.toString() }),
    TableColumn<ErrorEntry>("message", "내용", 480.dp, text = { it.message ?: "" }),
)

/**
 * Maps access action keys to readable labels; any key not listed is shown as the raw key, so a new
 * kind of access still appears in the table instead of vanishing.
 */
private fun accessAction(a: String) = when (a) {
    "contract.list" -> "계약 목록 봄"
    "contract.read" -> "계약 봄"
    "progress.read" -> "진척도 봄"
    "member.list" -> "회원 목록 봄"
    "member.read" -> "회원 상세 봄"
    "import.read" -> "옮기기 봄"
    "chat.read" -> "대화 읽음"
    "media.read" -> "사진 봄"
    else -> a
}

/**
 * Needs a LogsModel for all data and actions; context supplies only the prefs store that the three
 * tables share.
 */
@Composable
fun LogsScreen(model: LogsModel, context: FeatureContext) {
    // Every new state emitted by the model recomposes the whole screen, including the lambdas
    // below that capture this snapshot.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the row key that the changes table reports as selected; it is matched against
    // AuditEntry.id to find the detail entry, and null means no panel.
    var selected by remember { mutableStateOf<Any?>(null) }
    // Local text-field state, committed on "거르기".
    var fromText by remember { mutableStateOf("") }
    var toText by remember { mutableStateOf("") }
    var targetText by remember { mutableStateOf("") }

    // People picker only lists actors seen in the loaded changes.
    val people = remember(state.changes) {
        // Builds (actorId, label) pairs, and entries with no actorId are skipped. An actorId
        // "abcdef1234" with no name gets the label "abcdef12". distinct only removes identical
        // pairs, so one id seen with two different names yields two options.
        state.changes.mapNotNull { e -> e.actorId?.let { it to (e.actorName ?: it.take(8)) } }.distinct()
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ChipRow(
                    LogTab.entries.map { it to it.label },
                    state.tab,
                ) { t -> selected = null; scope.launch { setLogTab(model, t) } }
            }

            if (state.tab == LogTab.CHANGES) {
                // The current state snapshot is passed along, so the helper receives the filter as
                // it stood when the chip was clicked.
                ChipRow(LogArea.entries.map { it to it.label }, state.filter.area) { a ->
                    scope.launch { setLogArea(model, a, state) }
                }
                // The filter carries whatever is in the fields at the moment
                // of 거르기.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    FlexField("시작 날짜", fromText, { fromText = it }, Modifier.width(150.dp), "2026-11-01")
                    FlexField("끝 날짜", toText, { toText = it }, Modifier.width(150.dp), "2026-11-30")
                    FlexField("대상 id", targetText, { targetText = it }, Modifier.width(220.dp), "기록·사람의 id")
                    // The three raw strings go to setLogDateRange unparsed, together with the
                    // state snapshot; nothing on this screen checks their format.
                    PrimaryButton(
                        "거르기",
                        onClick = {
                            scope.launch { setLogDateRange(model, state, fromText, toText, targetText) }
                        },
                    )
                    // Label example: if the filter's actorId is in people, its name is shown; if
                    // the id is not among the loaded rows, its first 8 characters are shown; a
                    // null id shows 모두. The null option is placed first so "everyone" can be
                    // picked.
                    PickerButton(
                        text = "누가: " + (state.filter.actorId?.let { id ->
                            people.firstOrNull { it.first == id }?.second ?: id.take(8)
                        } ?: "모두"),
                        options = listOf<Pair<String?, String>>(null to "모두") + people,
                        onPick = { id -> scope.launch { setLogActorId(model, id, state) } },
                    )
                    // The fields are emptied here as well as the model filter, because otherwise
                    // their old text would be sent again on the next 거르기.
                    LinkButton("조건 지우기", onClick = {
                        fromText = ""; toText = ""; targetText = ""
                        scope.launch { clearLogFilter(model) }
                    })
                }
            }

            // Shows the model's current message, styled by messageIsError, above the tables on
            // every tab.
            MessageLine(state.message, state.messageIsError)

            // The tables and the panel render only through LoadGate; its retry reloads with
            // loadLogs, and the filter is not reset first.
            LoadGate(state.load, onRetry = { scope.launch { loadLogs(model) } }) {
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) lets the table column take all width left after the fixed 420dp
                    // panel, and it takes the full width when no panel is shown.
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        Box(Modifier.weight(1f)) {
                            when (state.tab) {
                                // Only this table is selectable, and singleOrNull keeps it
                                // single-select: if the table reports zero rows or more than one,
                                // selected becomes null and the panel closes.
                                LogTab.CHANGES -> FlexDataTable(
                                    items = state.changes,
                                    columns = changeColumns,
                                    rowKey = { it.id },
                                    selection = setOfNotNull(selected),
                                    onSelectionChange = { selected = it.singleOrNull() },
                                    modifier = Modifier.fillMaxSize(),
                                    tableId = "logs-changes",
                                    prefs = context.prefs,
                                    emptyText = "조건에 맞는 기록이 없어요.",
                                )
                                // The access and errors tables pass a fixed empty selection and
                                // ignore changes, so clicks never open a panel. Each table has its
                                // own tableId, which keeps whatever it stores in context.prefs
                                // separate.
                                LogTab.ACCESS -> FlexDataTable(
                                    items = state.access,
                                    columns = accessColumns,
                                    rowKey = { it.id },
                                    selection = emptySet(),
                                    onSelectionChange = {},
                                    modifier = Modifier.fillMaxSize(),
                                    tableId = "logs-access",
                                    prefs = context.prefs,
                                    emptyText = "아직 없어요.",
                                )
                                LogTab.ERRORS -> FlexDataTable(
                                    items = state.errors,
                                    columns = errorColumns,
                                    rowKey = { it.id },
                                    selection = emptySet(),
                                    onSelectionChange = {},
                                    modifier = Modifier.fillMaxSize(),
                                    tableId = "logs-errors",
                                    prefs = context.prefs,
                                    emptyText = "오류가 없어요.",
                                )
                            }
                        }
                        // Paging exists only for changes (next) and access (accessNext); the
                        // errors tab never shows 더 보기, even if state holds more.
                        val hasMore = (state.tab == LogTab.CHANGES && state.next != null) ||
                            (state.tab == LogTab.ACCESS && state.accessNext != null)
                        if (hasMore) {
                            // moreLogs is given only the model, so it works out from model state
                            // which tab's cursor to follow.
                            LinkButton("더 보기", onClick = { scope.launch { moreLogs(model) } })
                        }
                        // A fixed explanatory note that appears only under the access table.
                        if (state.tab == LogTab.ACCESS) {
                            Text(
                                "다른 사람의 회원 정보를 본 기록이에요. PC에서 대화를 읽어도 여기에 남아요.",
                                color = FlexColors.Grey500,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    // Side detail panel for the selected change.
                    val detail = state.takeIf { it.tab == LogTab.CHANGES }
                        ?.changes?.firstOrNull { it.id == selected }
                    // The panel appears only on the changes tab while the selected key still
                    // matches a loaded row; if a reload drops that row, the panel closes even
                    // though selected keeps its old value.
                    if (detail != null) {
                        // The panel never undoes anything itself; its button hands the entry to
                        // model.askUndo, and the actual undo waits for the confirm card below.
                        ChangePanel(
                            e = detail,
                            busy = state.busy,
                            onUndo = { model.askUndo(detail) },
                            modifier = Modifier.width(420.dp).fillMaxHeight(),
                        )
                    }
                }
            }
        }

        // Drawn last inside the outer Box so the card sits above the columns; it uses the entry
        // stored in state.confirm, not the current selection.
        state.confirm?.let { target ->
            ConfirmCard(
                title = "이 변경을 되돌릴까요?",
                body = "${timeText(target.createdAt)} ${target.actorName ?: ""}님의 " +
                    "\"${DashboardText.action(target.action)}\"을(를) 예전 값으로 되돌려요. " +
                    "재고 수량도 같이 맞춰져요. 되돌린 것도 기록에 남아요.",
                primaryLabel = "되돌리기",
                onPrimary = { scope.launch { undoAuditEntry(model, target) } },
                onDismiss = { model.cancelUndo() },
            )
        }
    }
}

/**
 * Shows one change in detail: its label, time, actor, raw action name, target, and before and
 * after values. At the bottom it shows either an undo button or a reason why undo is unavailable.
 */
@Composable
private fun ChangePanel(
    e: AuditEntry,
    busy: Boolean,
    onUndo: () -> Unit,
    modifier: Modifier,
) {
    // The 20 passed to FlexCard comes before the content; the card's modifier carries the 420dp
    // width set by the caller.
    FlexCard(modifier, 20) {
        // The column scrolls so long before and after texts never push the undo button out of
        // reach.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(DashboardText.action(e.action), color = FlexColors.Grey900, style = MaterialTheme.typography.titleMedium)
            DetailRow("때", timeText(e.createdAt))
            DetailRow("누가", e.actorName ?: "시스템")
            DetailRow("기록 이름", e.action)
            DetailRow("대상", e.target ?: "")
            SectionTitle("전")
            // The before value is cut with short(1500), and a dash replaces an empty result so the
            // section never looks blank.
            Text(
                e.before.short(1500).ifEmpty { "-" },
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.bodySmall,
            )
            SectionTitle("후")
            Text(
                e.after.short(1500).ifEmpty { "-" },
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // This screen only decides whether the button shows; the undo itself goes through the
            // confirm card and undoAuditEntry. The button is disabled while busy so repeated clicks
            // cannot queue several undos.
            if (LogText.canUndo(e)) {
                PrimaryButton("되돌리기…", onClick = onUndo, enabled = !busy, loading = busy)
            } else {
                // Checks run in order, and the first match wins: an entry whose action ends in
                // ".undo" gets the already-undone note even if it is also personal or changed
                // since.
                val note = when {
                    e.action.endsWith(".undo") -> "이미 되돌린 기록이에요."
                    // The undo value "personal" marks contract and member fields, whose old values
                    // are not kept; the note points to the trash as the way back.
                    e.undo == "personal" ->
                        "계약·회원 칸은 개인정보라 예전 값을 남기지 않아서 되돌릴 수 없어요. 지운 계약·회원은 휴지통에서 되살려요."
                    e.changedSince -> "그 뒤에 또 바뀌어서 되돌릴 수 없어요. 지금 내용을 보고 직접 고쳐 주세요."
                    else -> "이 기록은 되돌릴 수 없어요."
                }
                // The note uses a lighter grey than the before and after text, so it reads as
                // secondary to the data.
                Text(note, color = FlexColors.Grey600, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
