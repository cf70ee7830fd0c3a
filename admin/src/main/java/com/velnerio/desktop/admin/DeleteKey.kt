/*
 * Suspending wrapper that calls deleteKey and returns whatever it returns.
 */
package com.velnerio.desktop.admin

suspend fun AiAdminModel.doDeleteKey() = deleteKey()
