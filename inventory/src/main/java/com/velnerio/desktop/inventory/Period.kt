/*
 * Period filter choices, each holding the Korean label shown for it.
 */
package com.velnerio.desktop.inventory

/** 기간 필터. */
enum class Period(val label: String) {
    ALL("전체"),
    THIS_MONTH("이번 달"),
    LAST_MONTH("지난 달"),
    THIS_YEAR("올해"),
}
