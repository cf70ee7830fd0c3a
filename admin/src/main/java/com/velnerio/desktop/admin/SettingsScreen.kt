/*
 * Renders the settings screen: a load gate wraps a tab chip row, a message line and one of three
 * editing panels chosen by the model's current tab. Each panel keeps a local draft seeded from the
 * model's state and passes the finished draft to a save call on the model, launched in the
 * screen's coroutine scope. Drafts are remembered against the saved data or its version, so when
 * the model publishes new data after a save, the draft resets to it; until then, edits live only
 * in composition. The grip panel merges its rows with a table edit buffer and validates the result
 * before anything is saved.
 */
package com.velnerio.desktop.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.ChipRow
import com.velnerio.desktop.ui.EditBar
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.FlexField
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.LoadGate
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import com.velnerio.desktop.ui.feature.FeatureContext
import com.velnerio.desktop.ui.table.CellEditor
import com.velnerio.desktop.ui.table.EditBuffer
import com.velnerio.desktop.ui.table.FlexDataTable
import com.velnerio.desktop.ui.table.TableColumn
import kotlinx.coroutines.launch

/** 설정 화면: 카테고리·그립 가격표·매장 정보 탭. */
@Composable
fun SettingsScreen(model: SettingsModel, context: FeatureContext) {
    // Collecting the model's state flow recomposes the screen whenever the model publishes a new
    // state.
    val state by model.state.collectAsState()
    // Work launched in this scope is cancelled when the screen leaves composition, so a save still
    // in flight stops with it.
    val scope = rememberCoroutineScope()

    // Retry starts the model's load again in the same scope that the save actions use.
    LoadGate(state.load, onRetry = { scope.launch { model.load() } }) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            ChipRow(
                SettingsTab.entries.map { it to it.label },
                state.tab,
                onSelect = model::setTab,
            )
            MessageLine(state.message, state.messageIsError)

            when (state.tab) {
                SettingsTab.CATEGORIES -> CategoriesPanel(state.categories, state.busy) { entries ->
                    scope.launch { model.saveCategories(entries) }
                }
                // When the grip settings are null, a reload hint is shown in place of the panel.
                SettingsTab.GRIP -> state.grip?.let { gs ->
                    GripPanel(gs, state.busy, context) { catalog ->
                        scope.launch { model.saveGrip(catalog) }
                    }
                } ?: Text(
                    "그립 가격표를 불러오지 못했어요. F5로 다시 불러와 주세요.",
                    color = FlexColors.Grey600,
                )
                // Unlike the grip tab, a null shop value renders nothing below the message line.
                SettingsTab.SHOP -> state.shop?.let { shop ->
                    ShopPanel(shop, state.busy) { name, phone, address ->
                        scope.launch { model.saveShop(name, phone, address) }
                    }
                }
            }
        }
    }
}

// --- 카테고리 -----------------------------------------------------------------

@Composable
private fun CategoriesPanel(
    saved: List<CategoryItem>,
    busy: Boolean,
    onSave: (List<CategoryItem>) -> Unit,
) {
    // Keying on the saved list throws the draft away whenever a saved list that is not equal to
    // the last one arrives. If an equal list arrives, the draft is kept.
    var items by remember(saved) { mutableStateOf(saved) }

    FlexCard(Modifier.widthIn(max = 820.dp), padding = 20) {
        Text(
            "재고 카테고리 4개의 이름·설명·순서를 바꿔요. 새 카테고리는 아직 만들 수 없어요(앱이 4개로 정해져 있어요).",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))

        // Rows are numbered by position, but field edits find their item by code so that they
        // still reach it after a reorder. Because matching is by code, every item sharing a code
        // would receive the edit.
        items.forEachIndexed { index, c ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text("${index + 1}", Modifier.width(24.dp).padding(bottom = 14.dp),
                    style = MaterialTheme.typography.titleMedium)
                FlexField(
                    label = "이름 (${c.code})",
                    value = c.label,
                    onValueChange = { v -> items = items.map { if (it.code == c.code) it.copy(label = v) else it } },
                    modifier = Modifier.width(220.dp),
                )
                FlexField(
                    label = "설명",
                    value = c.description,
                    onValueChange = { v -> items = items.map { if (it.code == c.code) it.copy(description = v) else it } },
                    modifier = Modifier.width(300.dp),
                )
                Box(Modifier.padding(bottom = 6.dp)) {
                    Row {
                        // Moving an item up removes it and reinserts it one slot earlier. For
                        // example, index 2 of [A,B,C,D] becomes [A,B,D], and inserting at 1 gives
                        // [A,C,B,D]. The enabled flag keeps index 0 from inserting at -1.
                        LinkButton("위로", onClick = {
                            val mutable = items.toMutableList()
                            mutable.add(index - 1, mutable.removeAt(index))
                            items = mutable
                        }, enabled = index > 0)
                        // For example, index 1 of [A,B,C,D] becomes [A,C,D] after removal, and
                        // inserting at 2 gives [A,C,B,D]. On the last item, the insert index would
                        // pass the shortened size, so the button is disabled there.
                        LinkButton("아래로", onClick = {
                            val mutable = items.toMutableList()
                            mutable.add(index + 1, mutable.removeAt(index))
                            items = mutable
                        }, enabled = index < items.lastIndex)
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Saving is possible only while the draft differs from the saved list by equality.
            // Reordering items back by hand therefore disables the button again.
            PrimaryButton(
                text = if (busy) "저장하는 중" else "저장",
                onClick = { onSave(items) },
                enabled = items != saved && !busy,
                loading = busy,
            )
            if (items != saved) {
                // Reverting assigns the saved list back to the draft, which drops every unsaved
                // rename, description and reorder.
                LinkButton("되돌리기", onClick = { items = saved })
            }
        }
    }
}

// --- 그립 가격표 --------------------------------------------------------------

private fun gripColumns(): List<TableColumn<GripWire>> = listOf(
    TableColumn(
        "brand", "브랜드", 110.dp,
        text = { it.brand },
        sortKey = { it.brand },
        editor = CellEditor.Text,
    ),
    TableColumn(
        "model", "모델", 130.dp,
        text = { it.model ?: "" },
        sortKey = { it.model },
        editor = CellEditor.Text,
    ),
    TableColumn(
        "price", "가격", 90.dp, TextAlign.End,
        text = { KoreanFormat.won(it.price) },
        sortKey = { it.price },
        editor = CellEditor.Number(false),
        editValue = { it.price.toString() },
    ),
    TableColumn(
        "putter", "퍼터", 60.dp,
        text = { if (it.isPutterGrip) "예" else "" },
        editor = CellEditor.Choice(listOf("N" to "아니요", "Y" to "예")),
        editValue = { if (it.isPutterGrip) "Y" else "N" },
    ),
    TableColumn(
        "thickness", "굵기", 110.dp,
        // 굵기 코드를 표시용 이름으로 바꾸고, 없으면 코드를 그대로 보여준다.
        text = { g -> GripEditing.thicknessLabels.firstOrNull { it.first == g.thickness }?.second ?: g.thickness },
        editor = CellEditor.Choice(GripEditing.thicknessLabels),
        editValue = { it.thickness },
    ),
    TableColumn(
        "recommendFor", "이런 손님에게", 240.dp,
        text = { it.recommendFor ?: "" },
        editor = CellEditor.Text,
    ),
    TableColumn(
        "explanation", "쉽게 설명하면", 280.dp,
        text = { it.explanation },
        editor = CellEditor.Text,
    ),
    TableColumn(
        "traits", "특징 (추천 점수)", 320.dp,
        text = { GripEditing.traitsText(it.traits) },
        editor = CellEditor.Text,
    ),
    TableColumn(
        "aliases", "다른 이름 (검색)", 160.dp,
        text = { GripEditing.aliasesText(it.aliases) },
        editor = CellEditor.Text,
    ),
    TableColumn(
        "id", "id", 120.dp,
        text = { it.id },
    ),
)

/**
 * 그립 가격표를 표에서 바로 고친다. "그립 추가"로 새 행을 만들고
 * 칸을 채운 뒤 저장한다.
 */
@Composable
private fun GripPanel(
    settings: GripSettings,
    busy: Boolean,
    context: FeatureContext,
    onSave: (GripCatalogWire) -> Unit,
) {
    // Rows and the edit buffer reset when the settings version changes. Selection and the problem
    // text are not keyed, so they survive a reload.
    var rows by remember(settings.version) { mutableStateOf(settings.catalog.grips) }
    var edits by remember(settings.version) { mutableStateOf(EditBuffer()) }
    // The selection holds row ids, because the table's row key is the grip id.
    var selection by remember { mutableStateOf(setOf<Any>()) }
    var problem by remember { mutableStateOf<String?>(null) }

    // Builds the catalog by applying buffered edits, grouped per row id, onto the current rows. A
    // failure stores its message in the problem banner and yields null. A success clears the
    // banner, derives the brand list from the existing brands and the new grips, and carries brand
    // aliases over unchanged. Buffer keys are cast to String, which matches the string ids used as
    // row keys.
    fun buildCatalog(): GripCatalogWire? = when (val built = GripEditing.apply(
        rows, edits.rowKeys.associate { it as String to edits.row(it) },
    )) {
        is Either.Left -> {
            problem = built.value
            null
        }
        is Either.Right -> {
            problem = null
            GripCatalogWire(
                brands = GripEditing.brandsOf(settings.catalog.brands, built.value),
                brandAliases = settings.catalog.brandAliases,
                grips = built.value,
            )
        }
    }

    val baseline = settings.catalog.grips
    // The pending count is the number of edited rows, plus one if rows were added or removed. For
    // example, two edited rows and three new grips count as 3, not 5.
    val dirtyRows = edits.rowKeys.size + if (rows != baseline) 1 else 0
    // Columns are built once and reused across recompositions.
    val cols = remember { gripColumns() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val fromSeed = if (settings.seeded) "지금은 앱에 들어 있던 기본 표예요. " else ""
        Text(
            fromSeed + "칸을 Enter·두 번 클릭으로 고치고 \"저장\"을 눌러요. 특징은 \"미끄럼 방지 3: 설명 / 무난한 기본형 1: 설명\"" +
                "처럼 적어요(세기 1~3, 추천 점수에 쓰여요). 쓸 수 있는 특징: " +
                GripEditing.traitLabels.joinToString { it.second } + ". " +
                "폰 앱은 다음 로그인부터 이 표를 써요.",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodySmall,
        )
        // The banner appears only after a failed build, and a later successful build or a discard
        // clears it.
        problem?.let { Banner(it, Tone.Error) }
        // The save action calls onSave only when the catalog builds. Discard restores the saved
        // rows and empties the buffer but leaves the selection as it is.
        EditBar(
            pending = dirtyRows,
            invalid = edits.invalid(cols).size,
            saving = busy,
            errors = 0,
            onSave = {
                val catalog = buildCatalog()
                if (catalog != null) onSave(catalog)
            },
            onDiscard = {
                rows = settings.catalog.grips
                edits = EditBuffer()
                problem = null
            },
            onUndo = {},
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "그립 ${rows.size}종 · 표 버전 ${settings.version}",
                color = FlexColors.Grey700,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.weight(1f))
            // The new id comes from the current ids, so it avoids the ids already in use. The
            // brand is copied from the last row, or falls back to a placeholder when the table is
            // empty. The new row is selected so that it can be removed straight away.
            SecondaryButton(
                text = "그립 추가",
                enabled = !busy,
                onClick = {
                    val id = GripEditing.newId(rows.map { it.id }.toSet())
                    rows = rows + GripWire(
                        id = id,
                        brand = rows.lastOrNull()?.brand ?: "브랜드",
                        model = "새 모델",
                        price = 0,
                        explanation = "설명을 적어 주세요",
                    )
                    selection = setOf(id)
                },
            )
            // Removing rows also clears their buffered edits, so those edits are neither applied
            // on save nor counted as pending.
            SecondaryButton(
                text = "고른 그립 빼기",
                enabled = selection.isNotEmpty() && !busy,
                onClick = {
                    rows = rows.filterNot { it.id in selection }
                    edits = selection.fold(edits) { acc, key -> acc.clearRow(key) }
                    selection = emptySet()
                },
            )
        }
        // The table shows the base rows, and edits are kept separately in the buffer. Each cell
        // edit records the raw text with its original value, and two columns stay frozen while
        // scrolling.
        FlexDataTable(
            items = rows,
            columns = cols,
            frozenColumns = 2,
            tableId = "settings-grip",
            rowKey = { it.id },
            selection = selection,
            onSelectionChange = { selection = it },
            edits = edits,
            enabled = !busy,
            prefs = context.prefs,
            modifier = Modifier.fillMaxWidth().height(520.dp),
            onCellEdit = { cell, raw, original -> edits = edits.set(cell, raw, original) },
        )
    }
}

// --- 매장 정보 ----------------------------------------------------------------

@Composable
private fun ShopPanel(
    shop: ShopInfo,
    busy: Boolean,
    onSave: (String, String, String) -> Unit,
) {
    // The three field drafts reset together whenever the shop version changes, for instance after
    // a successful save.
    var name by remember(shop.version) { mutableStateOf(shop.name) }
    var phone by remember(shop.version) { mutableStateOf(shop.phone) }
    var address by remember(shop.version) { mutableStateOf(shop.address) }
    // A field counts as changed only if it differs from the last saved value, so typing a value
    // back to the original clears the dirty state.
    val dirty = name != shop.name || phone != shop.phone || address != shop.address

    FlexCard(Modifier.widthIn(max = 640.dp), padding = 20) {
        Text(
            "계약서 PDF·인쇄의 머리글에 들어가요.",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        FlexField("가게 이름", name, { name = it })
        Spacer(Modifier.height(8.dp))
        FlexField("전화번호", phone, { phone = it }, placeholder = "02-000-0000")
        Spacer(Modifier.height(8.dp))
        FlexField("주소", address, { address = it })

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PrimaryButton(
                text = if (busy) "저장하는 중" else "저장",
                onClick = { onSave(name, phone, address) },
                enabled = dirty && !busy,
                loading = busy,
            )
            // Reverting copies all three saved values back, which hides this link again.
            if (dirty) {
                LinkButton("되돌리기", onClick = {
                    name = shop.name
                    phone = shop.phone
                    address = shop.address
                })
            }
        }
    }
}
