/*
 * Holds one immutable snapshot of the admin People screen: loaded lists, the selected user's
 * devices, and feedback messages.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.desktop.ui.LoadState

data class PeopleState(
    val load: LoadState = LoadState.Loading,
    val users: List<User> = emptyList(),
    val requests: List<RoleRequest> = emptyList(),
    val reviews: List<LinkReview>? = null,
    val pros: List<ProStat> = emptyList(),

    val selectedId: String? = null,
    val devices: List<LoginDevice>? = null,
    val devicesError: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
    val tempPassword: TempPasswordShown? = null,
) {
    /**
     * Computed again on each read, so it is null when selectedId is null or matches no user in
     * users.
     */
    val selected: User? get() = users.find { it.id == selectedId }
}

/** The three sub-tabs of the People surface. */
internal enum class PeopleTab { PEOPLE, REQUESTS, REVIEWS }
