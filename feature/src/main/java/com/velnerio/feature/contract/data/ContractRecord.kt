package com.velnerio.feature.contract.data

import java.time.LocalDate

/** 내보내기(PDF)용 계약 한 건. */
data class ContractRecord(
    val name: String,
    val phoneDigits: String,
    val joinRoutes: Set<JoinRoute>,
    val joinRouteOther: String?,
    val paymentMethods: Set<PaymentMethod>,
    val notes: String,
    val amount: Long?,
    val paymentAmounts: Map<PaymentMethod, Long>,
    val contractDate: LocalDate?,
    val edited: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val hasPhoto: Boolean,
    val aiReadSource: String?,
)
