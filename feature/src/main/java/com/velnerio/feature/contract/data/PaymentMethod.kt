package com.velnerio.feature.contract.data

/** 결제수단. [name]은 서버 코드, [label]은 화면 글자. 순서는 카드·현금·이체·기타. */
enum class PaymentMethod(val label: String) {
    /**
     * Order matters: the parser and the export sort by ordinal. OTHER shares its label with
     * JoinRoute.OTHER.
     */
    CARD("카드"),
    CASH("현금"),
    TRANSFER("이체"),
    OTHER("기타");

    companion object {
        /** 한글 이름이나 코드(대소문자 무시) → 결제수단. 모르는 글자는 null. */
        fun fromText(text: String): PaymentMethod? {
            val t = text.trim()
            return entries.firstOrNull { it.label == t || it.name.equals(t, ignoreCase = true) }
        }
    }
}
