package com.velnerio.feature.contract.data

/** 계약서의 칸. [key]는 검수 표의 컬럼 id이자 AI 결과·저장 본문의 JSON 이름. */
enum class ContractField(val key: String) {
    /**
     * Keys are compared exactly and case-sensitively; renaming one changes the JSON names.
     */
    NAME("name"),
    PHONE("phone"),
    JOIN_ROUTES("joinRoutes"),
    PAYMENT_METHODS("paymentMethods"),
    AMOUNT("amount"),
    CONTRACT_DATE("contractDate"),
    NOTES("notes"),
}
