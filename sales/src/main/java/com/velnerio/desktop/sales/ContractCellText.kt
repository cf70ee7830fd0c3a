/*
 * Converts in both directions between the text shown in editable cells and a contract draft's join
 * routes and payment methods. The formatters order items by enum ordinal and add detail taken from
 * the draft, namely the other-route text and the per-method amounts. The parsers split the user's
 * text and map each token through the enum's fromText. They return sets re-sorted by ordinal, so
 * text that is formatted and then parsed keeps its order.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.ContractDraft

/** 셀 편집 시 텍스트 ⇄ 구조화 데이터 변환 (입회경로·결제수단). */
internal object ContractCellText {
    // ── 입회경로 ──
    fun joinRoutes(d: ContractDraft): String =
        d.joinRoutes.sortedBy { it.ordinal }.joinToString(", ") { r -> joinRouteLabel(d, r) }

    /** 텍스트 → (입회경로, 기타 내용). "기타(내용)" 형태도 지원. */
    fun parseJoinRoutes(text: String): Pair<Set<JoinRoute>, String> {
        val routes = linkedSetOf<JoinRoute>()
        var other = ""
        text.split(',', '/', '·').map { it.trim() }.filter { it.isNotEmpty() }.forEach { token ->
            val m = Regex("^기타\\s*\\((.*)\\)$").find(token)
            when {
                // A "기타(…)" token marks OTHER and keeps the text inside the brackets; a later
                // OTHER token overwrites the kept text, so only the last one survives.
                m != null -> { routes.add(JoinRoute.OTHER); other = m.groupValues[1].trim() }
                else -> {
                    val route = JoinRoute.fromText(token)
                    // Unrecognised text is not dropped; it becomes OTHER, with the whole token
                    // kept as its text.
                    if (route != null) routes.add(route) else { routes.add(JoinRoute.OTHER); other = token }
                }
            }
        }
        return routes.sortedBy { it.ordinal }.toCollection(linkedSetOf()) to other
    }
    private fun joinRouteLabel(d: ContractDraft, r: JoinRoute) =
        if (r == JoinRoute.OTHER && d.joinRouteOther.isNotBlank()) "기타(${d.joinRouteOther})" else r.label

    // ── 결제수단 ──
    fun payments(d: ContractDraft): String =
        d.paymentMethods.sortedBy { it.ordinal }.joinToString(", ") { m -> paymentLabel(d, m) }

    /** 텍스트 → (결제수단, 항목별 금액). "이름 금액원" 항목을 나열한 형태. */
    fun parsePayments(text: String): Pair<Set<PaymentMethod>, Map<PaymentMethod, Long>> {
        val methods = linkedSetOf<PaymentMethod>()
        val amounts = linkedMapOf<PaymentMethod, Long>()
        // "이름 금액원" 패턴을 , / + 기준으로 분해
        val rx = Regex("""([^\d,+]+?)\s*([\d,]*\d)?\s*원?\s*(?:[,+/]|$)""")
        rx.findAll(text).forEach { m ->
            val method = PaymentMethod.fromText(m.groupValues[1].trim()) ?: return@forEach
            methods.add(method)
            // Thousands separators are stripped, so "10,000" gives 10000; a method with no amount
            // is still kept, and an amount of zero is not stored.
            val amt = m.groupValues[2].replace(",", "").toLongOrNull()
            if (amt != null && amt > 0) amounts[method] = amt
        }
        return methods.sortedBy { it.ordinal }.toCollection(linkedSetOf()) to amounts
    }
    private fun paymentLabel(d: ContractDraft, m: PaymentMethod): String {
        val a = d.paymentAmounts[m]
        return if (a != null) "${m.label} ${KoreanFormat.number(a)}" else m.label
    }
}
