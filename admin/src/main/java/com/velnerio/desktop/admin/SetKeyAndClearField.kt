/*
 * Clears keyText only when setKey(k) returns true; on false the typed text stays.
 */
package com.velnerio.desktop.admin

import androidx.compose.runtime.MutableState

suspend fun AiAdminModel.setKey(k: String, keyText: MutableState<String>) { if (setKey(k)) keyText.value = "" }
