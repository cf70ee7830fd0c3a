package com.velnerio.desktop.ui.table

import androidx.compose.ui.graphics.Color
import com.velnerio.desktop.ui.FlexColors

/** Цвета таблицы: изменение, выделение, конфликт, заголовок и линии. */
internal object TableColors {
    /** Жёлтый — несохранённое изменение. */
    val Dirty = Color(0xFFFFF4CC)

    /** Голубой — выделение. */
    val Selected = FlexColors.Blue50

    /** Красный — конфликт. */
    val Conflict = FlexColors.Red50

    /**
     * Header and grid lines use neighbouring greys, with the lines one step darker, grey100
     * against grey50.
     */
    val Header = FlexColors.Grey50
    val Line = FlexColors.Grey100
}
