package com.velnerio.desktop.sales

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velnerio.desktop.ui.table.TableColumn
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val StampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** 시각(millis)을 한국시간(KST) 'yyyy-MM-dd HH:mm' 으로. 없거나 0 이하면 빈 문자열. */
private fun stamp(millis: Long?): String =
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

// --------------------------------------------------- 계약 전용 계산·조회 ---------------------------------------------------

/**
 * 계약 인입 탭 열 구성 — 계약일/이름/연락처/금액/결제방식/가입경로/특이사항/스캔/작성자.
 */
fun contractColumns(): List<TableColumn<DeskContract>> = listOf(
    TableColumn("date", "계약일", 110.dp, label = { dateText(it) }, sortValue = { dateSort(it) }, render = { dateCell(it) }, exportWidth = 13),
    TableColumn("name", "이름", 100.dp, label = { nameText(it) }, sortValue = { nameSort(it) }, exportWidth = 10),
    TableColumn("phone", "연락처", 130.dp, label = { phoneText(it) }, sortValue = { phoneSort(it) }, exportWidth = 15),
    TableColumn("amount", "금액(원)", 110.dp, align = TextAlign.End, label = { amountText(it) }, sortValue = { amountSort(it) }, render = { amountCell(it) }, exportWidth = 13),
    TableColumn("payment", "결제방식", 200.dp, label = { paymentText(it) }, sortValue = { paymentSort(it) }, exportWidth = 22),
    TableColumn("join", "가입경로", 130.dp, label = { joinText(it) }, sortValue = { joinSort(it) }, exportWidth = 14),
    TableColumn("notes", "특이사항", 200.dp, label = { notesText(it) }, exportWidth = 28),
    TableColumn("scan", "스캔", 60.dp, label = { scanText(it) }, sortValue = { scanSort(it) }, exportWidth = 7),
    TableColumn("by", "작성", 100.dp, label = { byText(it) }, sortValue = { bySort(it) }, exportWidth = 10),
)

private fun DeskContract.date(attr: String): String = attrOf(attr)

private fun dateText(raw: DeskContract): String = raw.contractDateLabel.ifEmpty { "" }

/**
 * Contracts without a date sort as LocalDate.MIN, so they come first in ascending order and last
 * in descending order.
 */
private fun dateSort(raw: DeskContract): Comparable<*> =
    raw.contractDate ?: LocalDate.MIN

private fun dateCell(raw: DeskContract): XCell {
    val day = raw.contractDate
    val text = raw.contractDateLabel.ifEmpty { day.toString() }
    // Only dated contracts before KST.lastMonthStartDay() are shown in red. A null date is never
    // highlighted.
    return if (day != null && day < KST.lastMonthStartDay()) XCell(text, color = XColor.Red, background = XColor.RedBg)
    else XCell(text)
}

private fun nameText(raw: DeskContract): String = (raw.date("name").ifEmpty { raw.callerNumber }).ifEmpty { "-" }

/**
 * This uses the same fallback chain as nameText (name, then caller number, then "-"), so the sort
 * matches what is displayed.
 */
private fun nameSort(raw: DeskContract): Comparable<*> = (raw.date("name").ifEmpty { raw.callerNumber }).ifEmpty { "-" }

private fun phoneText(raw: DeskContract): String = raw.callerNumber.ifEmpty { "-" }

private fun phoneSort(raw: DeskContract): Comparable<*> = raw.callerNumber.ifEmpty { "-" }

private fun amountText(raw: DeskContract): String = raw.amount?.let { fmtAmount(it) } ?: ""

/**
 * A missing amount sorts as Long.MIN_VALUE, so it comes before every real amount, including
 * negative ones.
 */
private fun amountSort(raw: DeskContract): Comparable<*> = raw.amount ?: Long.MIN_VALUE

private fun amountCell(raw: DeskContract): XCell = if (raw.amount == null) XCell("") else XCell(fmtAmount(raw.amount))

private fun paymentText(raw: DeskContract): String = raw.paymentMethod

private fun paymentSort(raw: DeskContract): Comparable<*> = raw.paymentMethod

private fun joinText(raw: DeskContract): String = raw.joinRoute

private fun joinSort(raw: DeskContract): Comparable<*> = raw.joinRoute

private fun notesText(raw: DeskContract): String = raw.notes

private fun scanText(raw: DeskContract): String = if (raw.scanDone) "완료" else "미확인"

/**
 * Done is 1 and unconfirmed is 0, so in ascending order unconfirmed scans come first.
 */
private fun scanSort(raw: DeskContract): Comparable<*> = if (raw.scanDone) 1 else 0

private fun byText(raw: DeskContract): String = raw.recorderName

/**
 * The sort key is the email while the cell shows the name, so rows can sort out of order with the
 * displayed text.
 */
private fun bySort(raw: DeskContract): Comparable<*> = raw.recorderEmail
