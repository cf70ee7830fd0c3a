/*
 * Turns an (index, item) key function into an index-only key lookup over a list.
 */
package com.velnerio.desktop.ui.table

class FlexDataTableItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
