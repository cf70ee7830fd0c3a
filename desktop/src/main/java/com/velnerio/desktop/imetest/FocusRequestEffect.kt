/*
 * A suspend effect that requests focus for the editor's FocusRequester and ignores its coroutine
 * scope argument.
 */
package com.velnerio.desktop.imetest

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** 편집 칸으로 포커스를 요청한다. */
internal class FocusRequestEffect(private val focus: FocusRequester) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) { focus.requestFocus() }
}
