package com.velnerio.desktop.imetest

/** 표의 셀 위치(행×열). */
internal data class Cell(val row: Int, val col: Int)
