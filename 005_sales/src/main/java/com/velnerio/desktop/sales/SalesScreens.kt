package com.velnerio.desktop.sales

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.table.TableColumn
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val StampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** 시각(millis)을 한국시간(KST) 'yyyy-MM-dd HH:mm' 으로. 없거나 0 이하면 빈 문자열. */
internal fun stamp(millis: Long?): String =
    if (millis == null || millis <= 0L) "" else StampFormat.format(
        Instant.ofEpochMilli(millis).atZone(KST),
    )

/** 계약일이 주어진 기간에 드는지 — '이번 달/지난 달/이번 해/전체'. */
fun inPeriod(day: LocalDate?, period: ContractPeriod, today: LocalDate): Boolean =
    when (period) {
        ContractPeriod.ALL -> true
        // A null contract date matches no period except ALL.
        ContractPeriod.THIS_MONTH -> day != null && day.year == today.year && day.month == today.month
        // The year is compared too, so in January, last month means December of the previous year.
        ContractPeriod.LAST_MONTH -> day != null && day.year == today.minusMonths(1).year &&
            day.month == today.minusMonths(1).month
        ContractPeriod.THIS_YEAR -> day != null && day.year == today.year
    }
