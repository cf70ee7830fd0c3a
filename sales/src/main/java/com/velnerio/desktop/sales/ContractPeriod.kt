package com.velnerio.desktop.sales

/** 계약 기간 필터 항목과 표시 이름. */
enum class ContractPeriod(val label: String) {
    /**
     * Display text in entries is the label shown for each filter.
     */
    ALL("전체"),
    THIS_MONTH("이번 달"),
    LAST_MONTH("지난 달"),
    THIS_YEAR("올해"),
}
