/*
 * Keeps the admin people screen's state in one StateFlow and changes it only through server
 * requests. load fetches users, pending role requests, pros and, when allowed, pending link
 * reviews, then merges them into a single state copy. Most actions go through run, which sets the
 * busy flag, shows the outcome message and reloads on a conflict; afterwards they refresh either
 * the whole list or the selected user's devices. Every server result goes to checked before its
 * value is read. The selected user decides which device list is loaded, and device results for a
 * user who is no longer selected are dropped.
 */
package com.velnerio.desktop.admin

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.delete
import com.velnerio.core.server.model.LoginDevice
import com.velnerio.core.server.model.RoleRequest
import com.velnerio.core.server.model.User
import com.velnerio.core.server.model.UserPatch
import com.velnerio.core.server.serverClientJson
import com.velnerio.desktop.ui.LoadState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * myId is used only to stop an operator from making a temporary password for their own account.
 */
public class PeopleModel(
    private val client: ServerClient,
    /** Receives every server result before it is used. */
    private val checked: suspend (ServerResult<*>) -> Unit,
    private val canVerifyLinks: Boolean,
    private val myId: String,
) {
    /**
     * All writes go through update, which retries its copy on a concurrent change, so coroutines
     * changing different fields do not overwrite each other.
     */
    private val _state = MutableStateFlow(PeopleState())
    public val state: StateFlow<PeopleState> = _state.asStateFlow()

    public suspend fun load() {
        // Loading is shown only on the first load; on a refresh the old list stays on screen until
        // new data arrives.
        if (_state.value.users.isEmpty()) _state.update { it.copy(load = LoadState.Loading) }
        val usersR = client.request("GET", "/admin/users", decode = UsersResponseDecoder)
        checked(usersR)
        // Only a failed users request stops the load. With no list yet it becomes the load error;
        // otherwise the old list stays and the error is shown as a message.
        if (usersR is ServerResult.Err) {
            _state.update {
                if (it.users.isEmpty()) it.copy(load = LoadState.of(usersR.error))
                else it.copy(message = usersR.error.message, messageIsError = true)
            }
            return
        }
        // Failures of the role-request and pros requests do not stop the load; below they become
        // empty lists.
        val requestsR = client.request("GET", "/admin/role-requests", mapOf("status" to "pending"), decode = RequestsResponseDecoder)
        checked(requestsR)
        val prosR = client.request("GET", "/pros", decode = ProsResponseDecoder)
        checked(prosR)
        // The link review queue is only fetched when this operator can verify links.
        val reviewsR = if (canVerifyLinks) {
            client.request("GET", "/members/link-reviews", mapOf("status" to "pending"), decode = LinkReviewsResponseDecoder).also { checked(it) }
        } else null
        // The cast holds because an Err result returned above.
        val users = (usersR as ServerResult.Ok).value.users
        val requests = (requestsR as? ServerResult.Ok)?.value?.requests ?: emptyList()
        // reviews stays null when this operator cannot verify links, so "not shown" differs from
        // an empty queue.
        val links = if (canVerifyLinks) (reviewsR as? ServerResult.Ok)?.value?.items ?: emptyList() else null
        val pros = (prosR as? ServerResult.Ok)?.value?.items ?: emptyList()
        _state.update {
            // The selection survives only if its user is still in the new list; a selected id that
            // has gone from the list becomes null.
            it.copy(load = LoadState.Ready, users = users, requests = requests, reviews = links, pros = pros,
                selectedId = it.selectedId?.takeIf { id -> users.any { u -> u.id == id } })
        }
    }

    public suspend fun select(userId: String?) {
        // The temporary password stays on screen only while its user stays selected.
        _state.update { s ->
            s.copy(selectedId = userId, devices = null, devicesError = null, message = null,
                tempPassword = s.tempPassword?.takeIf { it.userId == userId })
        }
        // The device list was just cleared, so it stays null until this request answers.
        if (userId != null) loadDevices(userId)
    }

    public suspend fun loadDevices(userId: String) {
        val r = client.request("GET", "/admin/users/$userId/devices", decode = DevicesResponseDecoder)
        checked(r)
        // If another user was selected while the request was in flight, the result is dropped so
        // one user's devices never show under another.
        if (_state.value.selectedId != userId) return
        _state.update {
            when (r) {
                is ServerResult.Ok -> it.copy(devices = r.value.devices, devicesError = null)
                is ServerResult.Err -> it.copy(devices = null, devicesError = r.error.message)
            }
        }
    }

    public suspend fun save(user: User, draft: PersonDraft): Boolean {
        // With no changes, no request is sent; the call reports that nothing changed and still
        // counts as success.
        val body = patchOf(user, draft) ?: run {
            say("바뀐 것이 없어요.")
            return true
        }
        return run("저장했어요.") {
            client.request("PATCH", "/admin/users/${user.id}", body = serverClientJson.encodeToString(UserPatch.serializer(), body), decode = SaveUserResponseDecoder).also {
                // On success only the returned user is swapped into the list, with no full reload.
                if (it is ServerResult.Ok) replaceUser(it.value.user)
            }
        }
    }

    public suspend fun setPermission(user: User, permission: String, on: Boolean): Boolean {
        // The draft starts from the current user, so only the overrides differ;
        // PermissionRules.toggled derives them from the current overrides, the roles and the one
        // permission.
        val draft = PersonDraft.of(user)
        return save(user, draft.copy(overrides = PermissionRules.toggled(draft.overrides, draft.roles, permission, on)))
    }

    public suspend fun setSuspended(user: User, suspended: Boolean): Boolean =
        save(user, PersonDraft.of(user).copy(suspended = suspended))

    public suspend fun approve(request: RoleRequest, overrides: Map<String, Boolean>? = null): Boolean {
        // trim drops the leading space when the request carries no user name.
        val ok = run(
            "${request.user?.name.orEmpty()} ${PermissionRules.roleLabel(request.role)} 역할을 승인했어요.".trim(),
        ) {
            client.request("POST", "/admin/role-requests/${request.id}/approve", body = serverClientJson.encodeToString(ApproveBody.serializer(), ApproveBody(overrides)), decode = ApproveResponseDecoder)
        }
        // Reloading removes the handled request from the queue and picks up the user's new roles.
        if (ok) load()
        return ok
    }

    public suspend fun reject(request: RoleRequest): Boolean {
        val ok = run("신청을 거절했어요.") {
            client.request("POST", "/admin/role-requests/${request.id}/reject", body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody()), decode = RejectResponseDecoder)
        }
        if (ok) load()
        return ok
    }

    public suspend fun tempPassword(user: User): Boolean {
        // Refused locally, with no request sent.
        if (user.id == myId) {
            say("내 비밀번호는 내 정보에서 바꿔 주세요.", isError = true)
            return false
        }
        // Does not use run because the Ok value must be kept as the shown password, so a conflict
        // here causes no reload.
        _state.update { it.copy(busy = true, message = null) }
        val r = client.request("POST", "/admin/users/${user.id}/temp-password", body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody()), decode = TempPasswordResponseDecoder)
        checked(r)
        _state.update { s ->
            when (r) {
                is ServerResult.Ok -> s.copy(busy = false, message = "임시 비밀번호를 만들었어요. 24시간 안에 로그인해서 새 비밀번호로 바꿔야 해요.", messageIsError = false, tempPassword = TempPasswordShown(user.id, user.name, r.value.tempPassword))
                is ServerResult.Err -> s.copy(busy = false, message = r.error.message, messageIsError = true)
            }
        }
        // Refresh the people list after a successful reset.
        if (r is ServerResult.Ok) load()
        return r is ServerResult.Ok
    }

    public fun closeTempPassword() { _state.update { it.copy(tempPassword = null) } }

    public suspend fun disconnect(user: User, device: LoginDevice): Boolean {
        // A blank device name falls back to a generic word in the message.
        val ok = run("${device.name.ifBlank { "기기" }} 로그인을 끊었어요.") {
            client.delete("/admin/users/${user.id}/devices/${device.id}")
        }
        // Devices are reloaded whether or not the call worked, so the list matches the server
        // either way.
        loadDevices(user.id)
        return ok
    }

    public suspend fun logoutAll(user: User): Boolean {
        val ok = run("${user.name}님을 모든 기기에서 로그아웃시켰어요.") {
            client.request("POST", "/admin/users/${user.id}/logout-all", body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody()), decode = UnitResponseDecoder)
        }
        loadDevices(user.id)
        return ok
    }

    public suspend fun confirmLink(review: LinkReview): Boolean {
        val ok = run("${review.user.name}님 계정을 회원 기록에 연결했어요.") {
            client.request("POST", "/members/link-reviews/${review.id}/link", body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody()), decode = ConfirmLinkResponseDecoder)
        }
        // The list is reloaded even on failure, so a review already handled elsewhere leaves the
        // queue.
        load()
        return ok
    }

    public suspend fun dismissLink(review: LinkReview): Boolean {
        val ok = run("연결하지 않기로 했어요.") {
            client.request("POST", "/members/link-reviews/${review.id}/dismiss", body = serverClientJson.encodeToString(EmptyBody.serializer(), EmptyBody()), decode = DismissLinkResponseDecoder)
        }
        load()
        return ok
    }

    /** Runs [call] with the busy flag set and shows [done] or the error. Returns whether the call
     *  succeeded; on a conflict the lists are loaded again. */
    private suspend fun run(done: String, call: suspend () -> ServerResult<*>): Boolean {
        // Clears any earlier message so a stale outcome is not shown during the call.
        _state.update { it.copy(busy = true, message = null) }
        val r = call()
        checked(r)
        when (r) {
            is ServerResult.Ok -> _state.update { it.copy(busy = false, message = done, messageIsError = false) }
            is ServerResult.Err -> {
                _state.update { it.copy(busy = false, message = r.error.message, messageIsError = true) }
                // A conflict means the shown data is out of date, so the lists are loaded again
                // before the operator retries.
                if (r.error.code == ServerErrorCode.CONFLICT) load()
            }
        }
        return r is ServerResult.Ok
    }

    private fun say(message: String, isError: Boolean = false) {
        _state.update { it.copy(message = message, messageIsError = isError) }
    }

    private fun replaceUser(user: User) {
        // Keeps list order; if no user has a matching id, the list is unchanged.
        _state.update { s -> s.copy(users = s.users.map { if (it.id == user.id) user else it }) }
    }

    public companion object {
        /** Only what changed goes into the patch. Returns null when nothing did. */
        public fun patchOf(user: User, draft: PersonDraft): UserPatch? {
            val name = draft.name.trim().takeIf { it != user.name }
            // Keeps digits only, so an input with dashes becomes a plain run of digits; empty
            // input is treated as unchanged rather than cleared.
            val phone = draft.phone.filter(Char::isDigit).takeIf { it.isNotEmpty() && it != user.phone.orEmpty() }
            val birthDate = draft.birthDate.trim().takeIf { it.isNotEmpty() && it != user.birthDate.orEmpty() }
            // Roles follow the order of PermissionRules.roles, and member is always included.
            val roles = PermissionRules.roles.filter { it in draft.roles || it == "member" }
            // member is added to the stored roles before comparing. For example, stored roles
            // {coach} and draft roles {coach} give {member, coach} on both sides, so they count as
            // unchanged.
            val rolesChanged = roles.toSet() != (user.roles.toSet() + "member")
            val overridesChanged = draft.overrides != user.permOverrides
            val status = if (draft.suspended) "suspended" else "active"
            val statusChanged = status != user.status
            // Null tells save to skip the request.
            if (name == null && phone == null && birthDate == null && !rolesChanged && !overridesChanged && !statusChanged) return null
            // The user's version is sent with every patch; fields that did not change are left
            // null.
            return UserPatch(
                version = user.version,
                name = name,
                phone = phone,
                birthDate = birthDate,
                roles = roles.takeIf { rolesChanged },
                // Overrides are also sent whenever the roles change.
                permOverrides = draft.overrides.takeIf { overridesChanged || rolesChanged },
                status = status.takeIf { statusChanged },
            )
        }
    }
}
