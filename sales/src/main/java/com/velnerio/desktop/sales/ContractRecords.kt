/*
 * Converts a server-side DeskContract into the export ContractRecord: enum names stored as strings
 * are matched against JoinRoute and PaymentMethod entries, the phone is reduced to digits, and the
 * contract date is parsed from text.
 */
package com.velnerio.desktop.sales

import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.JoinRoute
import com.velnerio.feature.contract.data.PaymentMethod
import com.velnerio.feature.contract.domain.PhoneInput

import java.time.LocalDate

/** 서버 계약 → 내보내기 레코드. 서버 첨부 여부는 [ContractRecord.hasPhoto]. */
object ContractRecords {
    /**
     * Unknown route or method names and payment keys are dropped, duplicates collapse in the sets,
     * unparseable dates become null instead of throwing, and aiRead null or false gives no source.
     */
    fun of(c: DeskContract): ContractRecord = ContractRecord(
        name = c.name,
        phoneDigits = PhoneInput.extractDigits(c.phone),
        joinRoutes = c.joinRoutes.mapNotNull { name -> JoinRoute.entries.find { it.name == name } }.toSet(),
        joinRouteOther = c.joinRouteOther,
        paymentMethods = c.paymentMethods.mapNotNull { name -> PaymentMethod.entries.find { it.name == name } }.toSet(),
        notes = c.notes,
        amount = c.amount,
        paymentAmounts = c.paymentAmounts.mapNotNull { (key, value) ->
            PaymentMethod.entries.find { it.name == key }?.let { it to value }
        }.toMap(),
        contractDate = c.contractDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        edited = c.edited,
        createdAt = c.createdAt,
        updatedAt = c.updatedAt,
        hasPhoto = c.photoId != null,
        // AI 읽기 결과가 있으면 출처를 server 로 표시한다.
        aiReadSource = if (c.aiRead == true) "server" else null,
    )
}
