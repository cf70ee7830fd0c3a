/*
 * One named sheet as rows of cells; nothing enforces equal row lengths.
 */
package com.velnerio.desktop.ui.io

data class SheetData(val name: String, val rows: List<List<SheetCell>>)
