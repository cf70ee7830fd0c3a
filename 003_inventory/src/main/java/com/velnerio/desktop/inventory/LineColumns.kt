package com.velnerio.desktop.inventory

/** 라인 그리드 컬럼 키 상수. */
private object LineColumns {
    /**
     * These keys are private to this file and must match the line grid's column ids.
     */
    const val NAME = "name"
    const val QTY = "qty"
    const val UNIT = "unit"
}
