package com.velnerio.feature.inventory.model

/** AI가 읽은 기록에서 사람이 다시 봐야 할 수 있는 칸. */
enum class InventoryField { DATE, AMOUNT, ITEMS }
