package com.velnerio.desktop.sales

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.core.common.KoreanFormat
import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.XCell
import com.velnerio.desktop.ui.table.SortState
import com.velnerio.desktop.ui.table.TableColumn

@Composable
internal fun BoxWithConstraintsScope.ScanViewContent(bitmap: ImageBitmap, zoom: Float) {
    val w = maxWidth * zoom
    // coerceAtLeast(1) keeps a zero-width bitmap from dividing by zero. Example: a 1000×1500
    // bitmap at w = 600dp gives h = 900dp.
    val h = w * (bitmap.height.toFloat() / bitmap.width.coerceAtLeast(1))
    // Scrolls in both directions when the zoomed image exceeds the viewport; the image is sized
    // explicitly from the available width and its aspect ratio.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
        Image(bitmap, contentDescription = "계약서 스캔", modifier = Modifier.size(w, h))
    }
}

private fun memberName(it: DeskMember): String = it.name
private fun memberNameSort(it: DeskMember): Comparable<*> = it.name
private fun memberPhone(it: DeskMember): String = KoreanFormat.phone(it.phone)
/**
 * Sorts on the raw stored number, not the formatted display string.
 */
private fun memberPhoneSort(it: DeskMember): Comparable<*> = it.phone
private fun memberProName(it: DeskMember): String = it.mainPro?.name ?: ""
/**
 * Returns null rather than "" when there is no main pro, unlike the display text.
 */
private fun memberProNameSort(it: DeskMember): Comparable<*>? = it.mainPro?.name
private fun memberLevel(it: DeskMember): String = SalesText.level(it.level)
/**
 * The sort key is the display label, so ordering follows the label text rather than the level
 * value.
 */
private fun memberLevelSort(it: DeskMember): Comparable<*> = SalesText.level(it.level)
private fun memberContractCount(it: DeskMember): String = it.contractCount.toString()
private fun memberContractCountSort(it: DeskMember): Comparable<*> = it.contractCount
/**
 * Exported as a numeric integer cell rather than text.
 */
private fun memberContractCountCell(it: DeskMember): XCell = XCell.Num(it.contractCount.toDouble(), NumFormat.Integer)
private fun memberLastLesson(it: DeskMember): String = it.lastLessonDate ?: ""
private fun memberLastLessonSort(it: DeskMember): Comparable<*>? = it.lastLessonDate
private fun memberNextBooking(it: DeskMember): String = stamp(it.nextBookingAt)
private fun memberNextBookingSort(it: DeskMember): Comparable<*>? = it.nextBookingAt
private fun memberLinked(it: DeskMember): String = if (it.linked) "연결됨" else ""
/**
 * Linked members get key 0, so an ascending sort lists them before unlinked ones.
 */
private fun memberLinkedSort(it: DeskMember): Comparable<*> = if (it.linked) 0 else 1
/**
 * Newlines become spaces so multi-line notes stay on one table row.
 */
private fun memberNotes(it: DeskMember): String = it.notes.replace('\n', ' ')

// Column definitions for the member table: display text, sort key and export width per column.
fun memberColumns(): List<TableColumn<DeskMember>> = listOf(
    TableColumn("name", "이름", 110.dp, text = ::memberName, sortKey = ::memberNameSort, excelWidth = 10),
    TableColumn("phone", "연락처", 130.dp, text = ::memberPhone, sortKey = ::memberPhoneSort, excelWidth = 15),
    TableColumn("pro", "담당 프로", 110.dp, text = ::memberProName, sortKey = ::memberProNameSort, excelWidth = 10),
    TableColumn("level", "레벨", 80.dp, text = ::memberLevel, sortKey = ::memberLevelSort, excelWidth = 8),
    TableColumn("contracts", "계약 수", 80.dp, align = TextAlign.End, text = ::memberContractCount, sortKey = ::memberContractCountSort,
        excel = ::memberContractCountCell, excelWidth = 8),
    TableColumn("lastLesson", "최근 레슨", 110.dp, text = ::memberLastLesson, sortKey = ::memberLastLessonSort, excelWidth = 12),
    TableColumn("nextBooking", "다음 예약", 140.dp, text = ::memberNextBooking, sortKey = ::memberNextBookingSort, excelWidth = 17),
    TableColumn("linked", "앱 가입", 80.dp, text = ::memberLinked, sortKey = ::memberLinkedSort, excelWidth = 8),
    TableColumn("notes", "메모", 200.dp, text = ::memberNotes, excelWidth = 24),
)
private fun proCallback(pro: MutableState<String?>, it: String?) { pro.value = it }
private fun queryCallback(query: MutableState<String>, it: String) { query.value = it }
private fun memberIdKey(it: DeskMember): Any = it.id
private fun selectionCallback(selection: MutableState<Set<Any>>, it: Set<Any>) { selection.value = it }
private fun sortCallback(sort: MutableState<SortState>, it: SortState) { sort.value = it }
