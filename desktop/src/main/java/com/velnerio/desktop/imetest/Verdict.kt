package com.velnerio.desktop.imetest

/** 검수 판정과 화면에 보일 라벨. */
internal enum class Verdict(val label: String) {
    /**
     * The label is the text shown on screen; None means not yet checked.
     */
    None("미확인"),
    Pass("통과"),
    Fail("문제"),
}
