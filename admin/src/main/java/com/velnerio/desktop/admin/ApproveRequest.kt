package com.velnerio.desktop.admin

import com.velnerio.core.server.model.RoleRequest

/** Approves a role request with the model's default options. */
suspend fun approveRequest(model: PeopleModel, request: RoleRequest) {
    model.approve(request)
}
