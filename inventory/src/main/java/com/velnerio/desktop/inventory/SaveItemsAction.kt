package com.velnerio.desktop.inventory

import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.server.WireRecord

/**
 * 고른 기록의 id 로 [InventoryDeskModel.saveItems] 를 부르는 저장 콜백을 만든다.
 */
internal fun SaveItemsAction(
    model: InventoryDeskModel,
    picked: WireRecord,
): suspend (List<InventoryItem>) -> SaveOutcome = { items -> model.saveItems(picked.id, items) }
