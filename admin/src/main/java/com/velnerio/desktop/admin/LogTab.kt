/*
 * Three log tabs, each carrying the Korean label shown for it.
 */
package com.velnerio.desktop.admin

enum class LogTab(val label: String) {
    CHANGES("바뀐 기록"),
    ACCESS("접속 기록"),
    ERRORS("오류 기록"),
}
