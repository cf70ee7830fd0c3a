/*
 * Turns the `result` object of a contract scan into a ContractDraft for review, plus the fields to
 * check, hints for each field, and whether the photo looked like a contract. parse first copies
 * the AI's own needsCheck and hints. It then reads each field and flags any that come out empty
 * through missing(), so a hint the AI gave always wins over the default one. The text and texts
 * helpers turn absent, null or wrongly shaped JSON into empty values.
 */
package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractField
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * `/ai/contract-scan`의 `result` → 검수용 초안.
 *
 * result 는 계약 저장 본문과 같은 이름을 쓴다: name, phone, joinRoutes[], joinRouteOther,
 * paymentMethods[], paymentAmounts{코드: 금액}, amount, contractDate, notes. 여기에 AI가 계약서로
 * 보았는지(isContract), 자신 없는 칸(needsCheck[] = [ContractField.key]), 칸별 안내(hints{key: 글})가 붙는다.
 * 없거나 자신 없는 칸은 needsCheck 로 모은다(특이사항은 비어 있는 게 보통이라 빼고).
 */
object ContractAiParser {

    data class Parsed(
        val draft: ContractDraft,
        val needsCheck: Set<ContractField>,
        val hints: Map<ContractField, String>,
        val looksLikeContract: Boolean,
    )

    /**
     * An optional four-digit year, then month and day, each followed by -, ., / or the Korean
     * unit. For example, "2024.5.3" gives the groups 2024, 5 and 3, and "5월 3일" gives an empty
     * year. A two-digit year such as "24.5.3" does not match and ends in the last branch below.
     */
    private val shortDate = Regex("""^(?:(\d{4})\s*[-./년]\s*)?(\d{1,2})\s*[-./월]\s*(\d{1,2})\s*일?$""")

    fun parse(json: JsonObject, today: LocalDate): Parsed {
        val needs = linkedSetOf<ContractField>()
        val hints = linkedMapOf<ContractField, String>()
        (json["needsCheck"] as? JsonArray)?.forEach { e -> field(text(e))?.let { needs += it } }
        (json["hints"] as? JsonObject)?.forEach { (k, v) -> field(k)?.let { f -> text(v).takeIf { it.isNotBlank() }?.let { hints[f] = it } } }
        /**
         * Flags a field the scan left empty; putIfAbsent keeps any hint the AI already gave for
         * that field.
         */
        fun missing(f: ContractField) {
            needs += f
            hints.putIfAbsent(f, "사진에서 읽지 못했어요")
        }

        val name = text(json["name"]).trim()
        if (name.isEmpty()) missing(ContractField.NAME)
        /**
         * Keeps digits only, so "010-1234-5678" becomes "01012345678"; text with no digits counts
         * as missing.
         */
        val phone = PhoneInput.extractDigits(text(json["phone"]))
        if (phone.isEmpty()) missing(ContractField.PHONE)
        /**
         * Unknown words are dropped and duplicates collapse. Sorting by ordinal makes the set
         * iterate in display order. If every word is unknown, the field is flagged.
         */
        val routes = texts(json["joinRoutes"]).mapNotNull(JoinRoute::fromText).sortedBy { it.ordinal }.toCollection(linkedSetOf())
        if (routes.isEmpty()) missing(ContractField.JOIN_ROUTES)
        val methods = texts(json["paymentMethods"]).mapNotNull(PaymentMethod::fromText).sortedBy { it.ordinal }.toCollection(linkedSetOf())
        if (methods.isEmpty()) missing(ContractField.PAYMENT_METHODS)
        /**
         * Keeps only entries whose key is a known method and whose value is a positive whole
         * number. This map is never flagged, and it may hold methods that are absent from methods.
         */
        val amounts = (json["paymentAmounts"] as? JsonObject).orEmpty().mapNotNull { (k, v) ->
            val m = PaymentMethod.fromText(k)
            val a = (v as? JsonPrimitive)?.longOrNull
            if (m != null && a != null && a > 0) m to a else null
        }.toMap()
        /**
         * A value such as "12,000" gives null, and the amount is flagged.
         */
        val amount = (json["amount"] as? JsonPrimitive)?.longOrNull
        if (amount == null) missing(ContractField.AMOUNT)

        val rawDate = text(json["contractDate"]).trim()
        val m = shortDate.find(rawDate)
        /**
         * Empty text falls back to today. A matched date becomes ISO text. Anything else is kept
         * as read and flagged, with no hint of its own.
         */
        val date = when {
            rawDate.isEmpty() -> {
                needs += ContractField.CONTRACT_DATE
                hints.putIfAbsent(ContractField.CONTRACT_DATE, "날짜를 읽지 못해 오늘로 넣었어요")
                today.toString()
            }
            m != null -> {
                // 연도가 없으면 올해로 넣고 확인을 부탁한다.
                if (m.groupValues[1].isEmpty()) {
                    needs += ContractField.CONTRACT_DATE
                    hints.putIfAbsent(ContractField.CONTRACT_DATE, "연도가 없어 올해로 넣었어요")
                }
                val year = m.groupValues[1].ifEmpty { today.year.toString() }.toInt()
                // An impossible day such as 2.30 makes LocalDate.of throw; the raw text is then
                // kept and the field flagged.
                runCatching { LocalDate.of(year, m.groupValues[2].toInt(), m.groupValues[3].toInt()).toString() }
                    .getOrElse { needs += ContractField.CONTRACT_DATE; rawDate }
            }
            else -> {
                needs += ContractField.CONTRACT_DATE
                rawDate
            }
        }

        val draft = ContractDraft(
            name = name,
            phoneDigits = phone,
            joinRoutes = routes,
            joinRouteOther = text(json["joinRouteOther"]).trim(),
            paymentMethods = methods,
            paymentAmounts = amounts,
            amountText = amount?.toString().orEmpty(),
            contractDate = date,
            notes = text(json["notes"]),
        )
        /**
         * A missing or non-boolean isContract counts as a contract.
         */
        val looksLikeContract = (json["isContract"] as? JsonPrimitive)?.booleanOrNull ?: true
        return Parsed(draft, needs, hints, looksLikeContract)
    }

    /**
     * Exact, case-sensitive match on ContractField.key; unknown keys in needsCheck or hints are
     * ignored.
     */
    private fun field(key: String): ContractField? = ContractField.entries.firstOrNull { it.key == key }

    /**
     * Objects, arrays, JSON null and absent keys all give an empty string.
     */
    private fun text(e: JsonElement?): String = (e as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun texts(e: JsonElement?): List<String> = (e as? JsonArray)?.map(::text).orEmpty()
}
