/*
 * Same body as setKey(k, keyText): keyText is emptied only when setKey(k) returns true.
 */
package com.velnerio.desktop.admin

import androidx.compose.runtime.MutableState

suspend fun AiAdminModel.setKeyAgain(k: String, keyText: MutableState<String>) { if (setKey(k)) keyText.value = "" }
