/*
 * Shows a dialog for three account actions: resetting a password with an emailed 8-digit code,
 * changing the password, and deleting the account. On first composition it fetches the server's
 * capabilities through loadCapabilities, and each action is enabled only when its capability flag
 * is true. Every action button goes through perform, which allows one request at a time through a
 * shared busy flag and turns failures into an on-screen error. All state lives in remembered
 * values inside the composable, and the state is changed only through setter lambdas handed to the
 * helpers. accountSecurityComplete clears the entered secrets and switches the dialog to its
 * finished view.
 */
package com.elnetra.swimai.ui

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnetra.swimai.network.AccountSecurityCapabilities
import com.elnetra.swimai.network.presentationError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The recovery flag only picks the starting screen. onLogin runs only from the finished view, when
 * the action ended signed out. All state is remembered here, so it is lost when the dialog leaves
 * composition.
 */
@Composable
fun AccountSecurityDialog(
    viewModel: SwimViewModel,
    recovery: Boolean,
    language: AppLanguage,
    onDismiss: () -> Unit,
    onLogin: () -> Unit
) {
    // mode works as a small state machine. Its values are "recovery", "menu", "change" and
    // "delete", and only the menu buttons change it, to "change" or "delete".
    var mode by remember { mutableStateOf(if (recovery) "recovery" else "menu") }
    var capabilities by remember { mutableStateOf<AccountSecurityCapabilities?>(null) }
    // Starts as true so the first frame shows the spinner before the capabilities request has
    // begun.
    var loading by remember { mutableStateOf(true) }
    // While true, dismissal is refused, inputs are disabled, and perform ignores new requests.
    var busy by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf("") }
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var deleteConfirmed by remember { mutableStateOf(false) }
    // Seconds left before a new code can be sent; the send button is enabled only at 0.
    var cooldown by remember { mutableStateOf(0) }
    // Decides the finished view's button: Done when still signed in, otherwise Sign in again.
    var signedIn by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once each time the dialog enters composition. Its results reach
    // state only through the three setter lambdas.
    LaunchedEffect(Unit) { loadCapabilities(viewModel, language, { loading = it }, { loadError = it }, { capabilities = it }) }
    // Counts down one second per relaunch; the effect restarts whenever cooldown changes.
    LaunchedEffect(cooldown) {
        // With cooldown 3, the effect waits one second and sets it to 2. The key change restarts
        // the effect, and this repeats until it reaches 0 and the loop stops. The pending delay is
        // cancelled if the dialog closes.
        if (cooldown > 0) {
            delay(1_000)
            cooldown -= 1
        }
    }

    // Copied to a local val because a delegated state property cannot be smart-cast, and later
    // branches rely on caps being non-null.
    val caps = capabilities
    // Comparing with true makes a null or failed capabilities load count as every feature being
    // off.
    val passwordRecovery = caps?.passwordRecovery == true
    val passwordChange = caps?.passwordChange == true
    val accountDeletion = caps?.accountDeletion == true
    // Both rules must hold. With validNewPasswordLength accepting "abc123", a confirmation of
    // "abc124" still makes this false.
    val passwordValid = validNewPasswordLength(newPassword) && newPassword == confirmPassword
    // Matches the trimmed text, so surrounding spaces do not block the send or reset buttons.
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    // Dismissal is refused while busy. Removing the dialog would cancel its rememberCoroutineScope
    // and abandon the running request.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                text = when {
                    // done is checked first, so a finished action shows "Complete" whatever the
                    // mode.
                    done -> text(language, "操作完成", "Complete")
                    mode == "recovery" -> text(language, "重置密码", "Reset password")
                    mode == "change" -> text(language, "修改密码", "Change password")
                    mode == "delete" -> text(language, "注销账号", "Delete account")
                    else -> text(language, "账号安全", "Account security")
                },
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The order of branches matters: done, then loading, then a failed load. Only when
                // caps is non-null do the mode screens below run.
                when {
                    done -> Text(message.orEmpty(), fontSize = 14.sp)
                    loading -> {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        Text(text(language, "正在连接服务…", "Connecting…"))
                    }
                    // Reached when loading has finished with no capabilities. Retrying sets
                    // loading back to true, which shows the spinner again.
                    caps == null -> TextButton({
                        scope.launch { loadCapabilities(viewModel, language, { loading = it }, { loadError = it }, { capabilities = it }) }
                    }) {
                        Text(text(language, "重新连接", "Reconnect"))
                    }
                    mode == "menu" -> {
                        // Clearing loadError keeps a failed capability load's message from showing
                        // on the next screen.
                        OutlinedButton({ mode = "change"; loadError = null }, Modifier.fillMaxWidth(), enabled = passwordChange) {
                            Text(text(language, "修改密码", "Change password"))
                        }
                        TextButton({ mode = "delete"; loadError = null }, Modifier.fillMaxWidth(), enabled = accountDeletion) {
                            Text(text(language, "注销账号", "Delete account"), color = MaterialTheme.colorScheme.error)
                        }
                        // When neither feature is available both buttons are disabled, so this
                        // note explains why.
                        if (!passwordChange && !accountDeletion) Text(
                            text(language, "账号安全功能暂未开放。", "Account security is not available yet."),
                            fontSize = 14.sp
                        )
                    }
                    // Must come before the recovery form branch; otherwise the form would show
                    // even when the server turns recovery off.
                    mode == "recovery" && !passwordRecovery -> Text(
                        text(language, "密码找回暂未开放，请稍后再试。", "Password reset is currently unavailable. Try again later."),
                        fontSize = 14.sp
                    )
                    mode == "recovery" -> {
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it.take(255); code = ""; message = null },
                            label = { Text(text(language, "注册邮箱", "Account email")) },
                            enabled = !busy,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                        )
                        // Sending needs a valid address and an idle dialog, and is blocked while a
                        // cooldown runs. requestPasswordResetEmail sets the next cooldown through its
                        // callback.
                        TextButton(
                            { perform(scope, busy, { busy = it }, { loadError = it }, { message = it }, language) {
                                // requestPasswordResetEmail gets the setter for cooldown, so the
                                // server flow decides how long the send button stays disabled.
                                requestPasswordResetEmail(viewModel, language, email, { cooldown = it }, { message = it })
                            } },
                            enabled = emailValid && !busy && cooldown == 0
                        ) {
                            Text(if (cooldown > 0) text(language, "$cooldown 秒后重新发送", "Resend in $cooldown s") else text(language, "发送验证码", "Send code"))
                        }
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.filter { ch -> ch in '0'..'9' }.take(8) },
                            label = { Text(text(language, "8 位验证码", "8-digit code")) },
                            enabled = !busy,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        AccountPasswordField(text(language, "新密码（6–128 个字符）", "New password (6–128 characters)"), newPassword, !busy, language, newPasswordLengthError(newPassword, language)) { newPassword = it }
                        // The mismatch error appears only once something is typed into the
                        // confirmation field, so an empty field is not flagged.
                        AccountPasswordField(text(language, "确认新密码", "Confirm new password"), confirmPassword, !busy, language, confirmPassword.takeIf { it.isNotEmpty() && it != newPassword }?.let { text(language, "两次密码不一致", "Passwords don't match") }) { confirmPassword = it }
                    }
                    // The submit rules for this form are in the confirm button's enabled condition
                    // below.
                    mode == "change" -> {
                        Text(
                            text(language, "修改后需要重新登录，并重新绑定手表。", "You’ll need to sign in and link your watch again after changing your password."),
                            fontSize = 14.sp
                        )
                        AccountPasswordField(text(language, "当前密码", "Current password"), currentPassword, !busy, language) { currentPassword = it }
                        AccountPasswordField(text(language, "新密码（6–128 个字符）", "New password (6–128 characters)"), newPassword, !busy, language, newPasswordLengthError(newPassword, language)) { newPassword = it }
                        AccountPasswordField(text(language, "确认新密码", "Confirm new password"), confirmPassword, !busy, language, confirmPassword.takeIf { it.isNotEmpty() && it != newPassword }?.let { text(language, "两次密码不一致", "Passwords don't match") }) { confirmPassword = it }
                    }
                    mode == "delete" -> {
                        Text(
                            text(language, "账号将立即停用，云端训练记录和文件将被永久删除，本机保存的数据也会清除。此操作无法撤销，Apple 健康中的原始数据不受影响。", "Your account will be disabled immediately. Cloud workouts and files will be permanently deleted, and saved data on this phone will be cleared. This cannot be undone. Your Apple Health data will remain unchanged."),
                            fontSize = 14.sp
                        )
                        AccountPasswordField(text(language, "输入当前密码", "Enter current password"), currentPassword, !busy, language) { currentPassword = it }
                        // The whole row is toggleable with a checkbox role, so tapping the label
                        // also toggles the confirmation.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .toggleable(
                                    value = deleteConfirmed,
                                    enabled = !busy,
                                    role = Role.Checkbox,
                                    onValueChange = { deleteConfirmed = it }
                                ),
                            verticalAlignment = Alignment.Top
                        ) {
                            // onCheckedChange is null so the tap is handled once, by the row's
                            // toggleable.
                            Checkbox(
                                checked = deleteConfirmed,
                                onCheckedChange = null,
                                enabled = !busy
                            )
                            Text(
                                text(language, "我确认注销并删除账号数据", "I confirm deletion of my account and its data"),
                                modifier = Modifier.padding(top = 12.dp),
                                fontSize = 14.sp
                            )
                        }
                    }
                }
                // Before completion, message and errors show under the form. Once done, message
                // becomes the dialog body instead.
                if (!done && message != null) Text(message.orEmpty(), fontSize = 13.sp)
                if (!done && loadError != null) Text(loadError.orEmpty(), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        },
        confirmButton = {
            when {
                // Signed in, the button just closes the dialog; signed out, it hands control to
                // onLogin.
                done -> TextButton({ if (signedIn) onDismiss() else onLogin() }) {
                    Text(if (signedIn) text(language, "完成", "Done") else text(language, "重新登录", "Sign in again"))
                }
                // With recovery turned off, no confirm button is shown, leaving only Cancel.
                mode == "recovery" && passwordRecovery -> Button(
                    {
                        perform(scope, busy, { busy = it }, { loadError = it }, { message = it }, language) {
                            // The setters are passed by position and several share a type.
                            // Swapping two of them would clear or set the wrong field without any
                            // compile error.
                            resetPasswordWithCode(viewModel, language, email, code, newPassword, { currentPassword = it }, { newPassword = it }, { confirmPassword = it },
                                { code = it }, { message = it }, { signedIn = it }, { done = true })
                        }
                    },
                    enabled = !busy && emailValid && code.length == 8 && passwordValid
                ) { Text(if (busy) text(language, "处理中…", if (mode == "recovery") "Resetting…" else if (mode == "change") "Updating…" else "Deleting…") else text(language, "重置密码", "Reset password")) }
                mode == "change" -> Button(
                    {
                        perform(scope, busy, { busy = it }, { loadError = it }, { message = it }, language) {
                            changeAccountPassword(viewModel, language, currentPassword, newPassword, confirmPassword, { newPassword = it },
                                { confirmPassword = it }, { currentPassword = it }, { message = it }, { signedIn = it }, { done = true })
                        }
                    },
                    enabled = !busy && passwordCharacters(currentPassword) in 1..128 && passwordValid && newPassword != currentPassword
                ) { Text(if (busy) text(language, "处理中…", if (mode == "recovery") "Resetting…" else if (mode == "change") "Updating…" else "Deleting…") else text(language, "修改密码", "Change password")) }
                mode == "delete" -> Button(
                    {
                        perform(scope, busy, { busy = it }, { loadError = it }, { message = it }, language) {
                            deleteCurrentAccount(viewModel, language, currentPassword, { currentPassword = it }, { newPassword = it }, { confirmPassword = it },
                                { message = it }, { signedIn = it }, { done = true })
                        }
                    },
                    enabled = !busy && deleteConfirmed && passwordCharacters(currentPassword) in 1..128,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text(if (busy) text(language, "处理中…", if (mode == "recovery") "Resetting…" else if (mode == "change") "Updating…" else "Deleting…") else text(language, "注销账号", "Delete account")) }
            }
        },
        dismissButton = {
            if (!done) TextButton(onDismiss, enabled = !busy) { Text(text(language, "取消", "Cancel")) }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    )
}

/**
 * Sets loading to true and clears the old error before the request. On failure it shows a generic
 * connection message and leaves capabilities untouched, so on the first load it stays null and the
 * Reconnect button appears.
 */
internal suspend fun loadCapabilities(
    viewModel: SwimViewModel,
    language: AppLanguage,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setCapabilities: (AccountSecurityCapabilities?) -> Unit
) {
    setLoading(true)
    setError(null)
    try {
        setCapabilities(viewModel.accountSecurityCapabilities())
    } catch (error: Exception) {
        // Rethrown so that leaving composition cancels the load instead of showing it as a
        // connection error.
        if (error is CancellationException) throw error
        setError(
            text(
                language,
                "暂时无法连接服务，请重试。",
                "Couldn't connect to the service. Please try again."
            )
        )
    } finally {
        // Runs on success, failure and cancellation, so the spinner never stays on.
        setLoading(false)
    }
}

// Runs one account action at a time; a request made while busy is ignored.
private fun perform(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setMessage: (String?) -> Unit,
    language: AppLanguage,
    action: suspend () -> Unit
) {
    // busy is the value captured at the last recomposition, and it matches the buttons' enabled
    // state.
    if (busy) return
    // The flags change before launching, so the next frame already shows the busy state and the
    // previous message and error are cleared.
    setBusy(true)
    setError(null)
    setMessage(null)
    scope.launch {
        try {
            action()
        } catch (error: Exception) {
            // Cancellation passes through, which keeps a closed dialog from writing an error into
            // discarded state.
            if (error is CancellationException) throw error
            // presentationError maps the exception for userFacingError, and the two strings are
            // its fallback text when no specific message applies.
            setError(
                userFacingError(
                    language,
                    error.presentationError(),
                    "操作失败，请重试。",
                    "Action failed. Please try again."
                )
            )
        } finally {
            // Clears busy after every outcome, so a failed action leaves the form usable again.
            setBusy(false)
        }
    }
}

/**
 * Finishes an action. It blanks the current, new and confirm passwords and the code, stores the
 * result message and sign-in state, and marks the dialog done. signedIn defaults to false, which
 * makes the final button read Sign in again.
 */
internal inline fun accountSecurityComplete(
    setCurrent: (String) -> Unit,
    setNew: (String) -> Unit,
    setConfirm: (String) -> Unit,
    setCode: (String) -> Unit,
    setMessage: (String?) -> Unit,
    setSignedIn: (Boolean) -> Unit,
    markDone: () -> Unit,
    message: String,
    signedIn: Boolean = false
) {
    // Secrets are cleared before the dialog switches views, so none of them survive into the
    // finished state.
    setCurrent("")
    setNew("")
    setConfirm("")
    setCode("")
    setMessage(message)
    setSignedIn(signedIn)
    // Called last so that the message and signedIn are already set when the done view first
    // renders.
    markDone()
}
