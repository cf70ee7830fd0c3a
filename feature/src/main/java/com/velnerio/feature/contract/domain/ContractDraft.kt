package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod

/** 검수 중인 계약 한 건(AI가 읽은 값 + 사람이 고친 값). 날짜·금액은 고치는 중일 수 있어 글자로 둔다. */
data class ContractDraft(
    val name: String = "",
    val phoneDigits: String = "",
    val joinRoutes: Set<JoinRoute> = emptySet(),
    val joinRouteOther: String = "",
    val paymentMethods: Set<PaymentMethod> = emptySet(),
    val paymentAmounts: Map<PaymentMethod, Long> = emptyMap(),
    val amountText: String = "",
    /** ISO 날짜(2026-11-16), 읽지 못했으면 읽은 글자 그대로. */
    val contractDate: String = "",
    val notes: String = "",
) {
    /** 금액 글자의 숫자. 숫자가 없으면 null. */
    val amount: Long? get() = amountText.filter(Char::isDigit).toLongOrNull()

    /** 고른 결제수단의 금액만. */
    val selectedPaymentAmounts: Map<PaymentMethod, Long> get() = paymentAmounts.filterKeys { it in paymentMethods }
}
