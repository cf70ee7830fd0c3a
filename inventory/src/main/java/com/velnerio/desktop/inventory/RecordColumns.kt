package com.velnerio.desktop.inventory

/** 기록 그리드 컬럼 키 상수. */
object RecordColumns {
    /**
     * These keys are public and must match the record grid's column ids.
     */
    const val DATE = "date"
    const val CATEGORY = "category"
    const val AMOUNT = "amount"
    const val ITEMS = "items"
    const val MEMO = "memo"
}
