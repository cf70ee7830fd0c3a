package com.velnerio.desktop.ui

import androidx.compose.ui.unit.dp

/**
 * 디자인 시스템 Radius: 최대 24dp (다이얼로그/시트).
 */
object FlexRadius {
    /**
     * Shared radii feed FlexShapeTokens, so changing one here reshapes every matching component.
     */
    val Card = 20.dp          // 카드
    val InnerTile = 16.dp     // 카드 내부 tile
    val Field = 14.dp         // 입력 필드
    val Button = 16.dp        // 주요 CTA 버튼
    val ButtonSmall = 12.dp   // 작은 버튼
    val Banner = 16.dp        // 배너/박스
    val Illustration = 16.dp  // 둥근 사각 일러스트
    val Thumbnail = 14.dp     // 문서 썸네일
    val IconContainer = 14.dp // 아이콘 컨테이너
    /**
     * Dialog at 24dp is the largest radius; no other token should exceed it.
     */
    val Dialog = 24.dp        // 다이얼로그/시트
    val Snackbar = 16.dp      // 스낵바
    val RowPress = 16.dp      // 리스트 행 눌림
}
