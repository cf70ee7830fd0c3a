/*
 * Passes role and both nullable values to setRoleLimit in the same order.
 */
package com.velnerio.desktop.admin

suspend fun AiAdminModel.setRoleLim(role: String, d: Long?, m: Long?) = setRoleLimit(role, d, m)
