package com.velnerio.feature.inventory.model

/**
 * 가게의 재고 카테고리 — 앱이 4개로 정해 두었다. 서버에 저장되는 값은 [name](코드)이고, 선언 순서가 재고 현황의
 * 정렬 순서다. 이름(label)은 관리자가 설정에서 바꿀 수 있고, 여기 것은 기본 이름이다.
 */
enum class InventoryCategory(val label: String) {
    GRIP("그립"),
    SHAFT("샤프트"),
    GOODS("용품"),
    ETC("기타");

    companion object {
        /** 카테고리를 못 정했을 때 쓰는 값. */
        val DEFAULT = ETC

        /** 저장된 코드 그대로일 때만 맞춘다. */
        fun fromStoredOrNull(code: String): InventoryCategory? = entries.firstOrNull { it.name == code }

        /** 사람이 적은 글(엑셀 칸, 표 입력) → 카테고리. 코드(대소문자 무시)와 이름을 받는다. 모르면 null. */
        fun parse(text: String): InventoryCategory? {
            val t = text.trim()
            if (t.isEmpty()) return null
            // Codes match in any letter case, labels only exactly; the label checked is the
            // built-in default, not a name renamed in settings.
            return entries.firstOrNull { it.name.equals(t, ignoreCase = true) || it.label == t }
        }
    }
}
