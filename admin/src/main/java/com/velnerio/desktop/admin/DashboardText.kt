/*
 * Turns dashboard payment-method and audit-action codes into short Korean labels. Payment codes
 * map one to one. Audit codes split at the first dot into an area and a verb, each mapped on its
 * own.
 */
package com.velnerio.desktop.admin

import kotlin.collections.filter
import kotlin.collections.joinToString
import kotlin.collections.listOf
import kotlin.text.isNotEmpty
import kotlin.text.substringAfter
import kotlin.text.substringBefore

/** 대시보드 관리자용 코드 → 자연어 변환. */
object DashboardText {
    /** 결제 수단 코드 → 한글. 모르는 코드는 원문 그대로. */
    fun method(code: String): String = when (code) {
        "CASH" -> "현금"
        "CARD" -> "카드"
        "TRANSFER" -> "이체"
        "OTHER" -> "기타"
        "UNSPLIT" -> "여러 방식(금액 안 나눔)"
        else -> code
    }

    /** 감사 액션("대상.동작") → 자연어. 모르는 대상이면 원문 그대로, 모르는 동작이면 '바뀜'. */
    fun action(code: String): String {
        // The area is the text before the first dot, or the whole code when there is no dot. An
        // unknown area returns the raw code at once, so the verb is never looked at.
        val area = when (code.substringBefore('.')) {
            "auth" -> "로그인"
            "member" -> "회원"
            "lesson" -> "레슨"
            "contract" -> "계약"
            "import" -> "옮기기"
            "backup" -> "백업"
            "user" -> "사람"
            "ai" -> "AI 설정"
            "inventory" -> "재고 기록"
            "role_request" -> "역할 요청"
            "stock" -> "재고"
            else -> return code
        }
        // The verb is the text after the first dot, or empty when there is no dot. So "member"
        // gives an empty verb, not "바뀜".
        val verb = when (code.substringAfter('.', "")) {
            "create" -> "추가"
            "update" -> "고침"
            "delete" -> "지움"
            "link" -> "연결"
            "undo" -> "되돌림"
            "purge" -> "완전히 지움"
            "phone_changed" -> "번호 바꿈"
            "password_changed" -> "비밀번호 바꿈"
            "password_reset" -> "임시 비밀번호"
            "key_set" -> "키 넣음"
            "key_deleted" -> "키 지움"
            "pro_set" -> "담당 프로 지정"
            "pro_cleared" -> "담당 프로 해제"
            "approved" -> "승인"
            "rejected" -> "거절"
            "limits_set" -> "한도 바꿈"
            "temp_password" -> "임시 비밀번호"
            "logout_all" -> "모두 로그아웃"
            "reject" -> "거절"
            "approve" -> "승인"
            "quality_set" -> "정확도 바꿈"
            "decline" -> "거절"
            "restore" -> "되살림"
            "release" -> "담당 해제"
            "" -> ""
            else -> "바뀜"
        }
        // Empty parts are dropped, so "member" yields "회원" with no trailing space, and
        // "stock.release" yields "재고 담당 해제".
        return listOf(area, verb).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
