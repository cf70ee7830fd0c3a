package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.ItemsText
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 사진 위 칸의 자리(사진 크기에 대한 0~1 비율). */
data class AiBox(val x: Double, val y: Double, val w: Double, val h: Double)

/** AI가 읽은 기록 한 건. 확실하지 않거나 비어 있는 칸은 [needsReview]에 든다. */
data class AiRecord(
    val date: LocalDate?,
    val category: InventoryCategory,
    val totalAmount: Long?,
    val itemsText: String,
    val splitNote: String?,
    val needsReview: Set<InventoryField>,
    val regions: Map<InventoryField, AiBox>,
)

/** 영수증 한 장에서 읽은 것: 거래처와 기록들(카테고리별로 나뉠 수 있다). */
data class AiExtraction(val supplier: String?, val records: List<AiRecord>)

/**
 * 서버 AI 응답의 result → 입고 기록 초안. 순수 함수이고 어떤 입력에도 예외를 던지지 않는다(모르는 모양은 빈 칸).
 *
 * result 모양: {"supplier": "…", "records": [{"date": "2024-05-03" | "5/3" | "5월 3일" | "어제",
 * "category": "GRIP" | "그립", "totalAmount": 12000 | "12,000원", "items": [{"name","qty","unit"}] 또는
 * "itemsText": "…", "splitNote": "…", "needsReview": ["date","amount","items"],
 * "regions": {"date": {"x","y","w","h"}}}]}
 */
object InventoryAiMapper {

    /**
     * Any exception anywhere yields an empty extraction rather than a partial one.
     */
    fun map(json: JsonObject, scanDate: LocalDate): AiExtraction = runCatching {
        val supplier = json.text("supplier")?.takeIf { it.isNotBlank() }
        // Non-object entries, and records whose parsing threw, are dropped.
        val records = (json["records"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { r -> record(r, scanDate) } }
        AiExtraction(supplier, records)
    }.getOrElse { AiExtraction(null, emptyList()) }

    private fun record(r: JsonObject, scanDate: LocalDate): AiRecord? = runCatching {
        val date = r.text("date")?.let { date(it, scanDate) }
        val amount = amount(r["totalAmount"])
        // An items array, even an empty one, takes precedence over itemsText.
        val items = (r["items"] as? JsonArray)?.let { arr ->
            ItemsText.format(arr.mapNotNull { (it as? JsonObject)?.let(::item) })
        } ?: r.text("itemsText")?.trim().orEmpty()
        val flagged = (r["needsReview"] as? JsonArray).orEmpty()
            .mapNotNull { field((it as? JsonPrimitive)?.content) }.toSet()
        // 읽지 못한 칸은 AI가 짚지 않았어도 다시 볼 칸이다.
        val missing = setOfNotNull(
            InventoryField.DATE.takeIf { date == null },
            InventoryField.AMOUNT.takeIf { amount == null },
            InventoryField.ITEMS.takeIf { items.isBlank() },
        )
        val regions = (r["regions"] as? JsonObject).orEmpty().mapNotNull { (key, value) ->
            val f = field(key) ?: return@mapNotNull null
            box(value as? JsonObject)?.let { f to it }
        }.toMap()
        AiRecord(
            date = date,
            category = r.text("category")?.let(InventoryCategory::parse) ?: InventoryCategory.DEFAULT,
            totalAmount = amount,
            itemsText = items,
            splitNote = r.text("splitNote")?.takeIf { it.isNotBlank() },
            needsReview = flagged + missing,
            regions = regions,
        )
    }.getOrNull()

    /**
     * The JSON null literal reads as null. Numbers come back as their text, so 12 gives "12".
     */
    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString || it.content != "null" }?.content

    /**
     * Case-insensitive; both short and long names map to the same field.
     */
    private fun field(key: String?): InventoryField? = when (key?.lowercase()) {
        "date" -> InventoryField.DATE
        "amount", "totalamount" -> InventoryField.AMOUNT
        "items", "itemstext" -> InventoryField.ITEMS
        else -> null
    }

    private fun item(o: JsonObject): InventoryItem? {
        val name = o.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // "2.7" gives 2. Missing, zero or negative quantities become 1.
        val qty = o.text("qty")?.toDoubleOrNull()?.toInt()?.takeIf { it > 0 } ?: 1
        return InventoryItem("", name, qty, o.text("unit")?.trim().orEmpty())
    }

    private fun box(o: JsonObject?): AiBox? {
        if (o == null) return null
        fun n(k: String) = o.text(k)?.toDoubleOrNull()
        // All four numbers are required; no check that they lie within 0 to 1.
        return AiBox(n("x") ?: return null, n("y") ?: return null, n("w") ?: return null, n("h") ?: return null)
    }

    /** 원 단위 정수. 숫자든 "₩12,000원" 같은 글이든 받는다. 음수나 소수는 못 읽은 것으로 본다. */
    private fun amount(e: JsonElement?): Long? {
        val p = e as? JsonPrimitive ?: return null
        // "₩12,000원" becomes "12000". Only one leading ₩ and one trailing 원 are removed.
        val t = p.content.trim().removePrefix("₩").removeSuffix("원").replace(",", "").replace(" ", "")
        val d = t.toDoubleOrNull() ?: return null
        // "12000.5", negative values and values of 1e10 or more give null.
        return if (d >= 0 && d == Math.floor(d) && d < 1e10) d.toLong() else null
    }

    /**
     * 영수증 날짜. 연도가 없으면 찍은 날([scanDate])의 해로 읽되, 그러면 찍은 날보다 뒤가 되는 경우 지난해로 본다.
     * "오늘"/"어제"/"그제"는 찍은 날에서 센다.
     */
    private fun date(raw: String, scanDate: LocalDate): LocalDate? {
        // A trailing period is removed, so "어제." reads as "어제".
        val t = raw.trim().removeSuffix(".").trim()
        when (t) {
            "오늘" -> return scanDate
            "어제" -> return scanDate.minusDays(1)
            "그제", "그저께" -> return scanDate.minusDays(2)
        }
        // A two-digit year is read as 20xx: "24.5.3" gives 2024-05-03. Not anchored at the end, so
        // trailing text is allowed. An impossible date gives null with no further pattern tried.
        Regex("""^(\d{2}|\d{4})\s*[.년/-]\s*(\d{1,2})\s*[.월/-]\s*(\d{1,2})\s*일?""").find(t)?.let {
            val y = it.groupValues[1].toInt().let { y -> if (y < 100) 2000 + y else y }
            return runCatching { LocalDate.of(y, it.groupValues[2].toInt(), it.groupValues[3].toInt()) }.getOrNull()
        }
        Regex("""^(\d{1,2})\s*[.월/-]\s*(\d{1,2})\s*일?$""").find(t)?.let {
            // Scan date 2024-01-02 and "12/30": 2024-12-30 would be later, so the result is
            // 2023-12-30. 2/29 in a non-leap scan year gives null.
            val d = runCatching { LocalDate.of(scanDate.year, it.groupValues[1].toInt(), it.groupValues[2].toInt()) }.getOrNull()
                ?: return null
            return if (d.isAfter(scanDate)) d.minusYears(1) else d
        }
        return null
    }
}
