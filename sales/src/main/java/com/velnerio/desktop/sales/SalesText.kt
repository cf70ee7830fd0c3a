package com.velnerio.desktop.sales

/** 데스크톱판 라벨 매핑 — 코드값을 화면용 한글 라벨로 바꾼다. */
object SalesText {

    /**
     * Unknown codes pass through unchanged, so a new code shows as its raw value instead of
     * failing.
     */
    fun method(code: String): String = when (code) {
        "CASH" -> "현금"; "CARD" -> "카드"; "TRANSFER" -> "이체"; "OTHER" -> "기타"
        else -> code
    }

    fun joinRoute(code: String): String = when (code) {
        "FLYER" -> "전단지"; "REFERRAL" -> "소개"; "BANNER" -> "현수막"; "INTERNET" -> "인터넷"
        "OTHER" -> "기타"; "REREGISTER" -> "재등록"; "NEW" -> "신규"
        else -> code
    }

    /** 결제(복수수단): 모든 수단에 금액이 있고 수단이 둘 이상이면 "카드 200,000원 + 현금 100,000원",
     *  아니면 수단 라벨만 쉼표로 잇는다. */
    fun payment(c: DeskContract): String {
        if (c.paymentMethods.isEmpty()) return ""
        // Methods without an entry in paymentAmounts are skipped, so filled can be shorter than
        // paymentMethods.
        val filled = c.paymentMethods.mapNotNull { m ->
            c.paymentAmounts[m]?.let { amt ->
                "${method(m)} ${"%,d".format(amt)}원"
            }
        }
        // Amounts are shown only when every method has an amount and there are at least two
        // methods. With CARD→200000 and CASH→100000 the result is "카드 200,000원 + 현금 100,000원". If
        // one amount is missing, all amounts are dropped.
        return if (filled.size == c.paymentMethods.size && c.paymentMethods.size > 1) {
            filled.joinToString(" + ")
        } else {
            // A single method is shown as its label alone, even when it has an amount.
            c.paymentMethods.joinToString(", ") { method(it) }
        }
    }

    /** 가입경로(복수): "소개, 기타(지인)" — "기타"엔 주관식 텍스트 붙임. */
    fun joinRoutes(c: DeskContract): String =
        c.joinRoutes.joinToString(", ") { r ->
            if (r == "OTHER" && !c.joinRouteOther.isNullOrBlank()) {
                "기타(${c.joinRouteOther})"
            } else {
                joinRoute(r)   // OTHER(주관식 없음)·OTHER 아닌 값은 기존 라벨
            }
        }

    /** 선수그룹 레벨 한글 (알 수 없는 값은 그대로). */
    fun level(code: String?): String = when (code) {
        "beginner" -> "초급"; "intro" -> "입문"; "intermediate" -> "중급"; "advanced" -> "상급"
        null -> ""
        "" -> ""
        else -> code
    }

    /** 예약 상태 한글. */
    fun bookingStatus(code: String): String = when (code) {
        "requested" -> "확인 기다림"; "confirmed" -> "확정"; "done" -> "완료"
        "declined" -> "거절"; "cancelled" -> "취소"; "expired" -> "만료"; "no_show" -> "안 옴"
        else -> code
    }
}
