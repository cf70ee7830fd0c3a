package com.velnerio.feature.contract.domain

/** 전화번호 입력 정리. */
object PhoneInput {
    /** 숫자만 남긴다. null 은 빈 글자. */
    fun extractDigits(text: String?): String = text.orEmpty().filter(Char::isDigit)
}
