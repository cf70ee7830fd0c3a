/*
 * Passes v positionally, so it fills setQuality's first parameter, unlike setAssistantQuality.
 */
package com.velnerio.desktop.admin

suspend fun AiAdminModel.setScanQuality(v: String) = setQuality(v)
