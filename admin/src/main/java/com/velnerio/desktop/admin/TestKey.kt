/*
 * Suspending wrapper that calls testKey and returns whatever it returns.
 */
package com.velnerio.desktop.admin

suspend fun AiAdminModel.doTestKey() = testKey()
