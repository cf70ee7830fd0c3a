/*
 * Turns epoch milliseconds into a calendar date in Asia/Seoul and moves dates by whole days, using
 * kotlinx-datetime LocalDate values.
 */
package com.velnerio.core.ui.time

import java.time.Instant
import java.time.ZoneId
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.toKotlinLocalDate

/** 가게 달력(서울 시간) 기준의 날짜 계산. */
object SeoulTime {
    private val zone: ZoneId = ZoneId.of("Asia/Seoul")

    /** epoch 밀리초 → 서울 날짜 */
    fun date(epochMillis: Long): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate().toKotlinLocalDate()

    /**
     * Negative days go backwards, and steps cross month and year ends the way the calendar does.
     */
    fun plusDays(date: LocalDate, days: Int): LocalDate = date.plus(days, DateTimeUnit.DAY)
}
