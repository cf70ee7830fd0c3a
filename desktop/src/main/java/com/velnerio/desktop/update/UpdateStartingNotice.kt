/*
 * Holds a row-content composable that tells the user the update is starting and the program will
 * close and reopen.
 */
package com.velnerio.desktop.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.velnerio.desktop.ui.FlexColors

/**
 * RowScope receiver is needed for weight(1f), so the text fills the row's leftover width.
 */
private val updateStartingNotice: @Composable (RowScope.() -> Unit) =
    { Text("업데이트를 시작해요. 프로그램이 곧 꺼졌다가 다시 켜져요.", modifier = Modifier.weight(1f), color = FlexColors.Blue600, style = MaterialTheme.typography.bodyMedium) }
