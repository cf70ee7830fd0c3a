package com.velnerio.core.common

import java.text.NumberFormat
import java.util.Locale

/** 화면과 내보내기에 쓰는 한국식 표기: 금액, 숫자, 전화번호. */
object KoreanFormat {

    /** 1234 → "1,234" */
    fun number(n: Long): String = NumberFormat.getIntegerInstance(Locale.KOREA).format(n)

    /** 1234 → "1,234원". 금액이 없으면 빈 글자. */
    fun won(amount: Long?): String = amount?.let { number(it) + "원" } ?: ""

    /**
     * 숫자만 골라 하이픈을 넣는다: 01012345678 → "010-1234-5678", 0212345678 → "02-1234-5678",
     * 15881234 → "1588-1234". 알 수 없는 길이는 받은 그대로 둔다.
     */
    fun phone(raw: String?): String {
        val text = raw?.trim().orEmpty()
        val d = text.filter(Char::isDigit)
        return when {
            d.startsWith("02") && d.length in 9..10 -> "02-${d.substring(2, d.length - 4)}-${d.takeLast(4)}"
            d.length == 11 -> "${d.take(3)}-${d.substring(3, 7)}-${d.takeLast(4)}"
            d.length == 10 -> "${d.take(3)}-${d.substring(3, 6)}-${d.takeLast(4)}"
            d.length == 8 && !d.startsWith("0") -> "${d.take(4)}-${d.takeLast(4)}"
            else -> text
        }
    }
}
