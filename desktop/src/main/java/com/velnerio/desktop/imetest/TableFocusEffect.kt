/*
 * A suspend effect that requests focus for the table surface's FocusRequester and ignores its
 * coroutine scope argument.
 */
package com.velnerio.desktop.imetest

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** 표 표면으로 포커스를 요청한다. */
internal class TableFocusEffect(private val tableFocus: FocusRequester) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) { tableFocus.requestFocus() }
}
