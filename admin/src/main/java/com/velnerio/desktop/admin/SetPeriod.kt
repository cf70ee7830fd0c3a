/*
 * Passes the given UsagePeriod unchanged to setPeriod and returns its result.
 */
package com.velnerio.desktop.admin

suspend fun AiAdminModel.applyPeriod(p: UsagePeriod) = setPeriod(p)
