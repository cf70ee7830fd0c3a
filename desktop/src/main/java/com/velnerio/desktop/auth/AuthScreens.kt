/*
 * Draws the desktop sign-in flow: a credentials form, a lock screen that asks only for the
 * password, and a form for replacing a temporary password. All three sit inside the shared
 * AuthPage card. LoginScreen and LockScreen each drive a LoginModel, and NewPasswordScreen drives
 * a NewPasswordModel. Each model's state flow is collected, so changes to field values, the busy
 * flag and errors redraw the form. Typing and submit calls go to the model, while logout is
 * launched on desktop.scope, and signedOutMessage turns an AuthState into optional banner text.
 */
package com.velnerio.desktop.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velnerio.core.server.AuthState
import com.velnerio.core.server.model.User
import com.velnerio.desktop.ui.Banner
import com.velnerio.desktop.ui.CheckRow
import com.velnerio.desktop.ui.FlexCard
import com.velnerio.desktop.ui.FlexColors
import com.velnerio.desktop.ui.FlexField
import com.velnerio.desktop.ui.LinkButton
import com.velnerio.desktop.ui.PrimaryButton
import com.velnerio.desktop.ui.SecondaryButton
import com.velnerio.desktop.ui.Tone
import kotlinx.coroutines.launch

/** Centered card on a grey background, shared by the login, lock and new-password screens. */
@Composable
private fun AuthPage(content: @Composable ColumnScope.() -> Unit) {
    // The Box fills the window and centres the column, and the column scrolls, so the card can
    // still be reached when the window is shorter than the form.
    Box(
        modifier = Modifier.fillMaxSize().background(FlexColors.Grey100),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "FLEX HELPER",
                color = FlexColors.Blue500,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(20.dp))
            // The caller's ColumnScope lambda is handed straight to FlexCard, so every screen's
            // children stack vertically inside a card fixed at 440dp wide; padding is passed as a
            // plain Int.
            FlexCard(modifier = Modifier.width(440.dp), padding = 32, content = content)
        }
    }
}

@Composable
fun LoginScreen(desktop: DesktopAuth, signedOutReason: String?) {
    // The model is remembered with no key, so it is built once while this screen stays in the
    // composition and keeps typed values across recompositions; it is given desktop.scope rather
    // than a composition scope.
    val model = remember { LoginModel(desktop.scope, desktop) }
    val state by model.state.collectAsState()
    // The notice from desktop takes priority, and signedOutReason is shown only when there is no
    // notice.
    val notice by desktop.notice.collectAsState()

    AuthPage {
        // For example, if notice is null and signedOutReason is non-null, the warning banner shows
        // signedOutReason; if both are null, no banner appears.
        CredentialsForm(model, state, notice ?: signedOutReason)
    }
}

@Composable
private fun ColumnScope.CredentialsForm(model: LoginModel, state: LoginState, notice: String?) {
    Text("PC 프로그램 로그인", color = FlexColors.Grey900, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(6.dp))
    Text(
        "휴대폰 앱과 같은 아이디와 비밀번호로 로그인해요.",
        color = FlexColors.Grey600,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(20.dp))

    if (notice != null) {
        Banner(notice, Tone.Warning)
        Spacer(Modifier.height(16.dp))
    }

    // Every text field is disabled while state.busy is true, so the values cannot change while a
    // submit is in progress.
    FlexField(
        label = "아이디",
        value = state.loginId,
        onValueChange = model::onLoginId,
        placeholder = "영문 아이디",
        keyboardType = KeyboardType.Ascii,
        enabled = !state.busy,
        autoFocus = true,
    )
    Spacer(Modifier.height(14.dp))
    // Both the IME action and onEnter are wired to submit, so the keyboard's Go action and the
    // Enter key each reach the same path as the button.
    FlexField(
        label = "비밀번호",
        value = state.password,
        onValueChange = model::onPassword,
        password = true,
        keyboardType = KeyboardType.Password,
        imeAction = ImeAction.Go, // Enter here submits
        onImeAction = model::submit,
        enabled = !state.busy,
        onEnter = model::submit,
    )

    // The PC name field appears only when the model's state sets askPcName; this screen does not
    // decide when that happens.
    if (state.askPcName) {
        Spacer(Modifier.height(14.dp))
        FlexField(
            label = "이 PC 이름",
            value = state.pcName,
            onValueChange = model::onPcName,
            placeholder = "예: 가게 PC, 카운터 PC",
            enabled = !state.busy,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "내 정보의 '로그인한 기기'에 이 이름으로 보여요.",
            color = FlexColors.Grey500,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    Spacer(Modifier.height(10.dp))
    CheckRow(
        checked = state.keepSignedIn,
        onCheckedChange = model::onKeepSignedIn,
        label = "이 PC에서 로그인 유지",
    )
    Text(
        "여러 사람이 같이 쓰는 PC라면 끄고 쓰세요.\n끄면 프로그램을 닫을 때 로그아웃돼요.",
        color = FlexColors.Grey500,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(start = 12.dp),
    )

    if (state.error != null) {
        Spacer(Modifier.height(14.dp))
        Banner(state.error, Tone.Error)
    }

    Spacer(Modifier.height(20.dp))
    // While busy, the button shows its loading state; submit can also be reached from the password
    // field's keyboard actions.
    PrimaryButton(
        text = "로그인",
        loading = state.busy,
        onClick = model::submit,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(16.dp))
    Text(
        "회원가입은 휴대폰 앱에서 해 주세요. 아이디나 비밀번호가 생각나지 않으면 가게 관리자에게 말씀해 주세요.",
        color = FlexColors.Grey500,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun LockScreen(desktop: DesktopAuth, user: User) {
    val loginId = user.loginId
    // The model is keyed on user.id, so a different locked user gets a fresh model with an empty
    // password. It is null when the user has no loginId, and then no LoginModel with fixedLoginId
    // is built.
    val model = remember(user.id) { loginId?.let { LoginModel(desktop.scope, desktop, fixedLoginId = it) } }

    AuthPage {
        Text("PC를 잠갔어요", color = FlexColors.Grey900, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        // With no model, return@AuthPage ends the card content early, so neither the password form
        // nor the collect call below runs.
        if (model == null) {
            // No login id to prefill: offer the full login screen instead.
            Text("다시 로그인해 주세요.", color = FlexColors.Grey600, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            // Logout is a suspend call, so the click handler launches it on desktop.scope instead
            // of calling it directly.
            PrimaryButton(text = "로그인 화면으로", onClick = { desktop.scope.launch { desktop.logout() } }, modifier = Modifier.fillMaxWidth())
            return@AuthPage
        }

        // Past the null check the model is smart-cast to non-null, so collecting its state is only
        // done when a login id exists.
        val state by model.state.collectAsState()

        // ifBlank falls back to the login id when the name is empty or only whitespace; for
        // example, a name of "" and a loginId of "abc" greet "abc".
        Text(
            "${user.name.ifBlank { loginId }}님, 비밀번호를 넣으면 다시 열려요.",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        // This read-only id field has a no-op change handler. loginId is non-null whenever the
        // model exists, so the empty-string fallback is not reached here.
        FlexField(
            label = "아이디",
            value = loginId ?: "",
            onValueChange = {},
            enabled = false,
        )
        Spacer(Modifier.height(14.dp))
        FlexField(
            label = "비밀번호",
            value = state.password,
            onValueChange = model::onPassword,
            password = true,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Go,
            onImeAction = model::submit,
            enabled = !state.busy,
            onEnter = model::submit,
            autoFocus = true,
        )

        // The error banner is drawn only when the state holds an error message.
        state.error?.let {
            Spacer(Modifier.height(14.dp))
            Banner(it, Tone.Error)
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton(
            text = "잠금 풀기",
            loading = state.busy,
            onClick = model::submit,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // The Row exists only to centre the link button horizontally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Switching user is disabled while an unlock attempt is busy, so a logout cannot start
            // during that request.
            LinkButton(
                text = "다른 사람으로 로그인",
                enabled = !state.busy,
                onClick = { desktop.scope.launch { desktop.logout() } },
            )
        }
    }
}

@Composable
fun NewPasswordScreen(desktop: DesktopAuth) {
    // As on the login screen, the model is remembered without a key and lives as long as this
    // screen stays composed.
    val model = remember { NewPasswordModel(desktop.scope, desktop) }
    val state by model.state.collectAsState()

    AuthPage {
        Text("새 비밀번호를 만들어 주세요", color = FlexColors.Grey900, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(6.dp))
        Text(
            "관리자가 준 임시 비밀번호로 로그인했어요. 앞으로 쓸 비밀번호를 정해 주세요.",
            color = FlexColors.Grey600,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        // The current-password field is shown only when state.askCurrent is set; its value goes to
        // the model through onCurrent.
        if (state.askCurrent) {
            FlexField(
                label = "지금 비밀번호(임시 비밀번호)",
                value = state.current,
                onValueChange = model::onCurrent,
                password = true,
                keyboardType = KeyboardType.Password,
                enabled = !state.busy,
            )
            Spacer(Modifier.height(14.dp))
        }

        FlexField(
            label = "새 비밀번호",
            value = state.newPassword,
            onValueChange = model::onNew,
            password = true,
            keyboardType = KeyboardType.Password,
            enabled = !state.busy,
        )
        Spacer(Modifier.height(4.dp))
        // The length and letter-plus-digit rule is shown as guidance only; this composable does no
        // checking of the new password itself.
        Text(
            "8자 이상, 영문과 숫자를 함께 넣어 주세요.",
            color = FlexColors.Grey500,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))
        // Only the confirm field carries a Done action and an Enter handler that submit, so the
        // form is submitted from its last field.
        FlexField(
            label = "새 비밀번호 한 번 더",
            value = state.confirm,
            onValueChange = model::onConfirm,
            password = true,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            onImeAction = model::submit,
            enabled = !state.busy,
            onEnter = model::submit,
        )

        state.error?.let {
            Spacer(Modifier.height(14.dp))
            Banner(it, Tone.Error)
        }
        Spacer(Modifier.height(20.dp))
        PrimaryButton(
            text = "비밀번호 바꾸기",
            loading = state.busy,
            onClick = model::submit,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Logging out here lets the user leave without setting a new password; it is disabled
        // while a change is busy.
        SecondaryButton(
            text = "로그아웃",
            enabled = !state.busy,
            onClick = { desktop.scope.launch { desktop.logout() } },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Message for the sign-out reason when [state] is SignedOut, or null. */
fun signedOutMessage(state: AuthState): String? {
    // The safe cast gives null for any state other than SignedOut, and a SignedOut with a null
    // reason also gives null, so no banner is shown in either case.
    val reason = (state as? AuthState.SignedOut)?.reason
    return reason?.message
}
