package com.velnerio.desktop.ui.io

import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.floor

/** 셀 값의 타입을 보존하는 시트 셀. */
sealed interface SheetCell {
    data class Text(val value: String) : SheetCell
    data class Number(val value: Double) : SheetCell
    data class Date(val value: LocalDate) : SheetCell
    data object Empty : SheetCell

    /** 타입별 기본 표시 문자열. 정수 값의 숫자는 소수점 없이 표시. */
    val text: String
        get() = when (this) {
            is Text -> value
            is Number -> if (value == floor(value) && !value.isInfinite() && abs(value) < 1e15) {
                value.toLong().toString()
            } else {
                value.toString()
            }
            is Date -> value.toString()
            Empty -> ""
        }
}
