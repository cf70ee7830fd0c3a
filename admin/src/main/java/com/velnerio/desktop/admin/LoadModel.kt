/*
 * Suspending wrapper that calls load and returns whatever it returns.
 */
package com.velnerio.desktop.admin

suspend fun AiAdminModel.loadModel() = load()
