package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 입고 기록 한 건. deleted=true 는 휴지통에 든 기록(동기화에서는 지운 표시)이다. */
@Serializable
data class WireRecord(
    val id: String,
    val version: Long = 1,
    /** yyyy-MM-dd. */
    val date: String? = null,
    /** 카테고리 코드(InventoryCategory.name). */
    val category: String = "",
    val totalAmount: Long? = null,
    val memo: String = "",
    val itemsText: String? = null,
    val lines: List<WireLine> = emptyList(),
    val photoId: String? = null,
    val source: String = "",
    val createdByName: String? = null,
    /** 만든 시각(epoch ms). */
    val createdAt: Long = 0,
    val deleted: Boolean = false,
)

/** 기록의 품목 줄 — 재고 현황은 (카테고리, 이름)별로 이 줄의 수량을 더한 것이다. */
@Serializable
data class WireLine(
    val id: String,
    val category: String,
    val name: String,
    val qty: Int = 1,
    val unit: String = "",
)

/** 재고 현황 한 줄: 카테고리 안의 품목 하나와 그 수량. */
@Serializable
data class WireStock(
    val id: String,
    val category: String = "",
    val name: String = "",
    val quantity: Long = 0,
    val unit: String = "",
    val deleted: Boolean = false,
)

/** 카테고리 한 개(코드·이름·설명·순서). 이름은 관리자가 설정에서 바꾼다. */
@Serializable
data class WireCategory(
    val code: String,
    val label: String = "",
    val description: String = "",
    val sortOrder: Int = 0,
)

/** 새 기록 한 건의 생성 요청. id 는 클라이언트가 정한다(가져오기는 UUIDv5). */
@Serializable
data class WireRecordCreate(
    val id: String,
    val date: String? = null,
    val category: String,
    val totalAmount: Long? = null,
    val memo: String = "",
    val itemsText: String? = null,
    val lines: List<WireLine> = emptyList(),
    val photoId: String? = null,
    val regions: JsonObject? = null,
    /** 어디서 왔는지: "import"(엑셀), "server"(서버 AI가 읽음). */
    val source: String = "import",
    val rawAi: String? = null,
    val editedByUser: Boolean = false,
    val photos: List<String> = emptyList(),
    val scanId: String? = null,
)

/** POST /inventory/records 본문. */
@Serializable
data class RecordsCreateBody(val records: List<WireRecordCreate>)

/** 쓰기 한 번이 바꾼 것: 고친/되살린 기록(record), 새로 만든 기록(records), 바뀐 재고 줄(stock). */
@Serializable
data class RecordWriteResponse(
    val record: WireRecord? = null,
    val records: List<WireRecord> = emptyList(),
    val stock: List<WireStock> = emptyList(),
)

/** GET /sync 한 쪽. seq 는 다음 커서, reset 이면 클라이언트가 가진 것을 버린다. */
@Serializable
data class SyncResponse(
    val seq: Long = 0,
    val more: Boolean = false,
    val reset: Boolean = false,
    val records: List<WireRecord> = emptyList(),
    val stock: List<WireStock> = emptyList(),
    val categories: List<WireCategory> = emptyList(),
)
