/*
 * Fixed set of query periods, each paired with a Korean label string.
 */
package com.velnerio.desktop.admin

/** 조회 기간. */
enum class UsagePeriod(val label: String) {
    THIS_MONTH("이번 달"),
    LAST_MONTH("지난달"),
    LAST_7("최근 7일"),
    LAST_30("최근 30일"),
}
