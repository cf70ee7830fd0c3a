package com.velnerio.desktop.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * 번들된 Pretendard OTF 네 가지 굵기(regular/medium/semibold/bold)를 FontFamily 로 묶는다.
 */
object PretendardFont {
    val faces = listOf(
        "pretendard_regular.otf" to FontWeight.Normal,
        "pretendard_medium.otf" to FontWeight.Medium,
        "pretendard_semibold.otf" to FontWeight.SemiBold,
        "pretendard_bold.otf" to FontWeight.Bold,
    )

    /** 번들 자원이 다 읽히면 Pretendard 가족, 하나라도 없거나 읽기에 실패하면 null. */
    fun load(): FontFamily? = try {
        FontFamily(
            faces.map { (file, weight) ->
                // 번들에서 읽은 바이트로 Font 를 만든다.
                val bytes = PretendardFont::class.java.getResourceAsStream("/font/$file")
                    ?.use { it.readBytes() } ?: return null
                // Identity includes the file name so each weight caches as a distinct font.
                androidx.compose.ui.text.platform.Font(
                    identity = "Pretendard-$file", data = bytes, weight = weight,
                    style = FontStyle.Normal,
                )
            },
        )
    } catch (e: Exception) {
        null
    }
}
