package com.velnerio.desktop.ui

import androidx.compose.ui.unit.dp

/**
 * 디자인 시스템 Dimensions.
 * 화면 가로 패딩 20~24dp / 카드 안쪽 20~24dp.
 */
object FlexDimens {
    // 여백
    val ScreenPadding = 20.dp       // 주 화면 가로 패딩
    /**
     * Large variants match the 24dp upper end of the 20~24dp padding range; normal variants are
     * the 20dp lower end.
     */
    val ScreenPaddingLarge = 24.dp  // 넓은 화면 가로 패딩
    val CardPadding = 20.dp         // 카드 안쪽
    val CardPaddingLarge = 24.dp    // 카드 안쪽 (넓게)
    val Space4 = 4.dp
    val Space8 = 8.dp
    val Space12 = 12.dp
    val Space16 = 16.dp
    val Space20 = 20.dp
    val Space24 = 24.dp
    val Space32 = 32.dp
    val CardGap = 10.dp             // 카드 간 세로 간격

    // 버튼/컨트롤
    val ButtonHeight = 56.dp        // 주요 CTA 버튼 높이
    val ButtonHeightMedium = 48.dp  // 보조 CTA 버튼 높이
    val ButtonHeightSmall = 36.dp   // 작은 버튼 높이
    val TopBarHeight = 56.dp
    val ListRowHeight = 64.dp
    val ListIconSize = 44.dp        // 리스트 아이콘 크기
    val TableLabelWidth = 96.dp     // 정보표 라벨 열 폭
    /**
     * 48dp floor for clickable areas; ButtonHeightSmall at 36dp is below it, so small buttons need
     * extra padding to reach this.
     */
    val MinTouchTarget = 48.dp
    val Hairline = 1.dp             // 헤어라인

    // 구획 간격
    val SectionDivider = 12.dp

    // 데스크톱: 본문 최대 폭 & 마스터-디테일 리스트 고정폭
    val ContentMaxWidth = 640.dp
    /**
     * Fixed list width in master-detail; the detail pane takes the rest, capped by
     * ContentMaxWidth.
     */
    val ListPaneWidth = 400.dp
}
