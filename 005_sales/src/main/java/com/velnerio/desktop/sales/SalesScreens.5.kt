package com.velnerio.desktop.sales

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.table.TableColumn

// Column definitions for the member table: display text, sort key and minimum width per column.
fun memberColumns(): List<TableColumn<DeskMember>> = listOf(
    TableColumn("name", "이름", 110.dp, text = { it.name }, sortValue = { it.name }, minWidth = 10),
    TableColumn("phone", "연락처", 130.dp, text = { it.phone }, sortValue = { it.phone }, minWidth = 15),
    TableColumn("pro", "담당 프로", 110.dp, text = { it.proName }, sortValue = { it.proName }, minWidth = 10),
    TableColumn("level", "레벨", 80.dp, text = { it.level }, sortValue = { it.level }, minWidth = 8),
    TableColumn("contracts", "계약 수", 80.dp, align = TextAlign.End, text = { "${it.contractCount}" }, sortValue = { it.contractCount },
        cell = {
            // Members without any contract are highlighted.
            XCell("${it.contractCount}", color = if (it.contractCount == 0) AdminColors.Danger else AdminColors.TextPrimary,
                bold = it.contractCount == 0)
        }, minWidth = 8),
    TableColumn("lastLesson", "최근 레슨", 110.dp, text = { it.lastLessonDate.ifEmpty { "—" } }, sortValue = { it.lastLessonDate }, minWidth = 12),
    TableColumn("nextBooking", "다음 예약", 140.dp, text = { it.nextBookingSummary.ifEmpty { "—" } }, sortValue = { it.nextBookingSummary }, minWidth = 17),
    TableColumn("linked", "앱 가입", 80.dp, text = { if (it.isLinked) "연동" else "미가입" }, sortValue = { if (it.isLinked) "연동" else "미가입" }, minWidth = 8),
    TableColumn("notes", "메모", 200.dp, text = { it.notes }, minWidth = 24),
)
