package com.velnerio.desktop.ui

import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * 디자인 시스템 모양 토큰 — FlexRadius 값으로 만든 모양.
 */
object FlexShapeTokens {
    /**
     * Each shape reads its FlexRadius token, so radius edits belong in FlexRadius, not here.
     */
    val Card = RoundedCornerShape(FlexRadius.Card)             // 카드/시트
    val InnerTile = RoundedCornerShape(FlexRadius.InnerTile)   // 카드 안 tile
    val Field = RoundedCornerShape(FlexRadius.Field)           // 입력 필드
    val Button = RoundedCornerShape(FlexRadius.Button)         // 주요 버튼
    val ButtonSmall = RoundedCornerShape(FlexRadius.ButtonSmall) // 작은 버튼
    /**
     * Percent form, not dp: 50 gives half the shorter side, so any height becomes a full stadium.
     */
    val Pill = RoundedCornerShape(50)                          // 풀둥근 stadium
    val Banner = RoundedCornerShape(FlexRadius.Banner)         // 배너
    val Dialog = RoundedCornerShape(FlexRadius.Dialog)         // 다이얼로그/시트
}
