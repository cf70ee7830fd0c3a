/*
 * Forwards to setUserLimit with id, both limit values null and the final flag true.
 */
package com.velnerio.desktop.admin

suspend fun AiAdminModel.clearUserLimit(id: String) = setUserLimit(id, null, null, true)
