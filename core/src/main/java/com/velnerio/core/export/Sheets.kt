package com.velnerio.core.export

import java.time.LocalDate

/** 엑셀 셀 값. Empty 는 셀을 쓰지 않는다. */
sealed class XCell {
    data class Text(val text: String) : XCell()
    data class Num(val value: Double, val format: NumFormat) : XCell() {
        constructor(value: Long, format: NumFormat) : this(value.toDouble(), format)
    }
    data class Date(val date: LocalDate) : XCell()
    object Empty : XCell()
}

/** 숫자 셀 서식. Integer = `#,##0` */
enum class NumFormat { Integer }

/** 컬럼 제목과 너비(글자 수) */
data class XColumn(val title: String, val width: Int)

/** 시트 하나: 제목 행(선택) → 머리글 → 데이터 → 합계 행(선택) */
data class XSheet(
    val name: String,
    val columns: List<XColumn>,
    val rows: List<List<XCell>>,
    val title: String? = null,
    val totals: List<XCell>? = null,
)
