package com.velnerio.desktop.admin

import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User

/**
 * One pending confirmation for a person action, one case per action.
 */
internal sealed interface PeopleConfirm {
    /** Reset a user's profile to a fresh start. */
    data class Reset(val user: User) : PeopleConfirm

    /**
     * Disconnect a login [device] from the [user]'s account.
     */
    data class Disconnect(val user: User, val device: LoginDevice) : PeopleConfirm

    /** Delete a user account. */
    data class Delete(val user: User) : PeopleConfirm

    /**
     * Reject a linking request; carries which request and which user it was for.
     */
    data class Reject(val request: RoleRequest, val user: User) : PeopleConfirm

    /**
     * Confirm a held linking request from its [LinkReview].
     */
    data class Link(val review: LinkReview) : PeopleConfirm

    /**
     * Enable or disable a Pro plan, optionally with a product and price selection.
     */
    data class ProTransition(
        val user: User,
        val activate: Boolean,
        val productId: String? = null,
        val priceId: String? = null,
        val effectiveAt: ProEffectiveTime,
        val comment: String
    ) : PeopleConfirm
}
