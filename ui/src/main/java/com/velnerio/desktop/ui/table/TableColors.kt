package com.velnerio.desktop.ui.table

import androidx.compose.ui.graphics.Color
import com.velnerio.desktop.ui.FlexColors

/** Цвета таблицы: изменение, выделение, конфликт, заголовок и линии. */
internal object TableColors {
    /** Жёлтый — несохранённое изменение. */
    val dirty = Color(0xFFFFF4CC)

    /** Голубой — выделение. */
    val selected = FlexColors.Blue50

    /** Красный — конфликт. */
    val conflict = FlexColors.Red50

    /**
     * Header and grid lines use neighbouring greys, with the lines one step darker, grey100
     * against grey50.
     */
    val header = FlexColors.Grey50
    val line = FlexColors.Grey100
}
