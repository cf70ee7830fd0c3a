/*
 * Holds a fixed palette of Compose colors grouped by hue and numbered shade, read directly by UI
 * code, with no mutable state.
 */
package com.velnerio.desktop.ui

import androidx.compose.ui.graphics.Color

object FlexColors {
    /**
     * Each literal is packed as 0xAARRGGBB, so the leading FF makes the color fully opaque.
     */
    val Blue500 = Color(0xFF3182F6)
    val Blue600 = Color(0xFF1B64DA)
    val Blue200 = Color(0xFF90C2FF)
    val Blue50 = Color(0xFFE8F3FF)
    val Grey50 = Color(0xFFF9FAFB)
    val Grey100 = Color(0xFFF2F4F6)
    val Grey200 = Color(0xFFE5E8EB)
    val Grey300 = Color(0xFFD1D6DB)
    val Grey400 = Color(0xFFB0B8C1)
    val Grey500 = Color(0xFF8B95A1)
    val Grey600 = Color(0xFF6B7684)
    val Grey700 = Color(0xFF4E5968)
    val Grey800 = Color(0xFF333D4B)
    val Grey900 = Color(0xFF191F28)
    val White = Color(0xFFFFFFFF)
    val Red500 = Color(0xFFF04452)
    val Red600 = Color(0xFFC4252F)
    val Red50 = Color(0xFFFFEEEE)
    val Green500 = Color(0xFF03B26C)
    val Green600 = Color(0xFF027648)
    val Green50 = Color(0xFFE5F8EF)
    val Orange500 = Color(0xFFFE9800)
    val Orange600 = Color(0xFFA65200)
    val Orange50 = Color(0xFFFFF3E0)
    val Purple500 = Color(0xFF8B5CF6)
    val Purple600 = Color(0xFF6D3FD9)
    val Purple50 = Color(0xFFF3EEFF)
    /**
     * Alpha 0x80 is 128 of 255, about half opacity, over the same RGB as Grey900.
     */
    val Scrim = Color(0x80191F28)
    /**
     * Alpha 0x14 is 20 of 255, about 8% opaque black.
     */
    val Shadow = Color(0x14000000)
}
