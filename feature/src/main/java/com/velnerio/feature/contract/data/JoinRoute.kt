package com.velnerio.feature.contract.data

/** 입회경로. [name]은 서버 코드, [label]은 화면 글자, 순서는 표시 순서. */
enum class JoinRoute(val label: String) {
    /**
     * Declaration order is display order: the parser and the export sort by ordinal, so reordering
     * changes output.
     */
    FLYER("전단지"),
    REFERRAL("소개"),
    BANNER("현수막"),
    INTERNET("인터넷"),
    OTHER("기타"),
    REREGISTER("재등록"),
    NEW("신규");

    companion object {
        /** 한글 이름이나 코드(대소문자 무시) → 입회경로. 모르는 글자는 null. */
        fun fromText(text: String): JoinRoute? {
            val t = text.trim()
            return entries.firstOrNull { it.label == t || it.name.equals(t, ignoreCase = true) }
        }
    }
}
