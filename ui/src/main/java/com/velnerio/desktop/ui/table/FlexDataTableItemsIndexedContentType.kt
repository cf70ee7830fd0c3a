package com.velnerio.desktop.ui.table

class FlexDataTableItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is looked up, but every item has the same (null) content type.
    override fun invoke(index: Int): Any? {
        // An index outside the list still throws here, even though the result is discarded.
        items[index]
        return null
    }
}
