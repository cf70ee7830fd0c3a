package com.velnerio.desktop.inventory

// 엑셀 가져오기의 열 매핑 — label 은 표시 이름, words 는 헤더와 대조할 낱말.
enum class ImportField(val label: String, val words: List<String>) {
    /**
     * Header matching uses these words; some, such as the plain dates and amounts, are listed in
     * both Korean and English.
     */
    DATE("날짜", listOf("날짜", "일자", "입고일", "입고일자", "거래일", "거래일자", "date")),
    CATEGORY("카테고리", listOf("카테고리", "분류", "구분", "종류", "매장", "category")),
    AMOUNT("금액", listOf(
        "금액", "총금액", "총 금액", "합계", "합계금액", "총액", "공급가",
        "결제금액", "amount", "total",
    )),
    /**
     * Each field has its own word list, so a header word should appear under one field only.
     */
    ITEMS("품목", listOf("품목", "품명", "내용", "상품", "상품명", "물품", "입고품목", "items")),
    MEMO("메모", listOf("메모", "비고", "참고", "거래처", "memo", "note")),
}
