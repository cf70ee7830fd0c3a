@file:JvmName("PeopleScreenKt")

package com.velnerio.desktop.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnerio.core.server.model.User
import com.velnerio.desktop.ui.FlexColors

// Shows the temporary password that was just generated for a person.
@Composable
private fun TempPasswordText(passwordShown: TempPasswordShown) {
    Text(
        passwordShown.value,
        color = FlexColors.Grey900,
        style = MaterialTheme.typography.headlineSmall
    )
}

/**
 * Writing a fresh copy to draftState.value lets Compose see the change and recompose; only the
 * name field differs.
 */
private fun onNameChanged(draftState: MutableState<PersonDraft>, it: String) {
    draftState.value = draftState.value.copy(name = it)
}

private fun onEmailChanged(draftState: MutableState<PersonDraft>, it: String) {
    draftState.value = draftState.value.copy(email = it)
}

private fun onPhoneChanged(draftState: MutableState<PersonDraft>, it: String) {
    draftState.value = draftState.value.copy(phone = it)
}

// Adds or removes the role from the draft depending on the checkbox state.
private fun onRoleToggled(role: String, draftState: MutableState<PersonDraft>, checked: Boolean) {
    // Unchecking a role the draft lacks, or checking one it has, still assigns a new copy; the
    // outcome depends only on the roles collection's own plus and minus.
    draftState.value = draftState.value.copy(
        roles = if (checked) draftState.value.roles + role else draftState.value.roles - role
    )
}

// Resets the draft to the values of the stored user.
private fun applyUser(user: User, draftState: MutableState<PersonDraft>) {
    // Any unsaved edits in the draft are discarded.
    draftState.value = PersonDraft.of(user)
}

private fun onPermissionToggled(onPermission: (String, Boolean) -> Unit, p: PermissionRules.Info, on: Boolean) {
    // Only the permission key is passed on; the rest of the Info is not.
    onPermission(p.key, on)
}
