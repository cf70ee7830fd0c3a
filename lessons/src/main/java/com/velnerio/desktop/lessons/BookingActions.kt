/*
 * Gates booking actions on the status string, with completion also checking the clock, and maps
 * each status to a display label.
 */
package com.velnerio.desktop.lessons

import com.velnerio.feature.lesson.Booking

internal object BookingActions {

    fun canAccept(b: Booking): Boolean = b.status == "requested"

    fun canDecline(b: Booking): Boolean = b.status == "requested"

    fun canCancel(b: Booking): Boolean = b.status == "confirmed" || b.status == "requested"

    /**
     * A start exactly at now already qualifies: startAt 100 with now 100 gives true.
     */
    fun canComplete(b: Booking, now: Long): Boolean = b.status == "confirmed" && b.startAt <= now

    /**
     * Unknown statuses are shown as their raw value.
     */
    fun statusLabel(status: String): String = when (status) {
        "requested" -> "확정 대기"
        "confirmed" -> "확정"
        "done" -> "완료"
        "cancelled" -> "취소"
        "declined" -> "거절"
        "expired" -> "시간 지남"
        "no_show" -> "안 옴"
        else -> status
    }
}
