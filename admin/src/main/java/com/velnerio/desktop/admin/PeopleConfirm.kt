/*
 * Holds one pending write action as one of six sealed variants, each carrying only the user,
 * device, request or review it acts on, so a `when` over it must cover every case.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User

/** Offener Bestätigungsdialog für eine schreibende Nutzeraktion. */
sealed interface PeopleConfirm {
    /**
     * One variant serves both directions, chosen by the `suspend` flag.
     */
    data class Suspend(val user: User, val suspend: Boolean) : PeopleConfirm
    data class TempPassword(val user: User) : PeopleConfirm
    data class LogoutAll(val user: User) : PeopleConfirm
    data class Disconnect(val user: User, val device: LoginDevice) : PeopleConfirm
    data class Reject(val request: RoleRequest) : PeopleConfirm
    data class Link(val review: LinkReview) : PeopleConfirm
}
