/*
 * Lists the three inventory tabs, each with its Korean display label.
 */
package com.velnerio.desktop.inventory

enum class InventoryTab(val label: String) {
    RECORDS("입고 기록"),
    STOCK("재고 현황"),
    TRASH("휴지통"),
}
