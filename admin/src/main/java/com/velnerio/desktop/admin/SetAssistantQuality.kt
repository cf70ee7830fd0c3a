package com.velnerio.desktop.admin

/**
 * The value is passed by name as assistant, so it fills that parameter rather than the first one.
 */
suspend fun AiAdminModel.setAssistantQuality(v: String) = setQuality(assistant = v)
