package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Body of the NativeAccountDialog: email, password, register-mode fields,
// agreement checkbox and error texts. The state is owned by the dialog.
@Composable
private fun NativeAccountDialogContent(
    language: AppLanguage,
    busy: Boolean,
    loading: Boolean,
    emailValid: Boolean,
    serverError: String?,
    scope: CoroutineScope,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    emailCodeState: MutableState<String>,
    emailCodeErrorState: MutableState<String?>,
    codeErrorState: MutableState<String?>,
    registerModeState: MutableState<Boolean>,
    docsAgreedState: MutableState<Boolean>,
    documentsState: MutableState<*>,
    documentsErrorState: MutableState<String?>,
    cooldownState: MutableState<Int>,
    codeSendingState: MutableState<Boolean>,
    onClearErrors: () -> Unit,
    onSendCode: (String, (String?) -> Unit) -> Unit,
    onForgotPassword: () -> Unit,
    onOpenDocument: (String) -> Unit,
) {
    // Writes through these delegates go to the dialog's MutableState objects, so edits here
    // persist across recompositions. Register mode, documents and their error are read-only in
    // this body.
    var email by emailState
    var password by passwordState
    var registerConfirmPassword by confirmPasswordState
    var emailCode by emailCodeState
    var emailCodeError by emailCodeErrorState
    var codeError by codeErrorState
    val registerMode by registerModeState
    var docsAgreed by docsAgreedState
    val documents by documentsState
    val documentsError by documentsErrorState
    var cooldown by cooldownState
    var codeSending by codeSendingState

    // The column scrolls because register mode can make the content taller than the dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = text(
                language,
                "在手机上查看和复盘你的 Apple Watch 游泳训练。",
                "View and review your Apple Watch swim workouts on your phone.",
            ),
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )

        // Changing the email discards any entered code and the code-related errors, along with the
        // shared errors via onClearErrors.
        OutlinedTextField(
            value = email,
            onValueChange = {
                email = it
                emailCode = ""
                emailCodeError = null
                codeError = null
                onClearErrors()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            label = { Text(text(language, "邮箱", "Email")) },
        )
        val passwordLabel = text(
            language,
            if (registerMode) "密码（6–128 个字符）" else "密码",
            if (registerMode) "Password (6–128 characters)" else "Password",
        )
        // Register mode shows the local length check under the password.
        val newPasswordLengthError = if (registerMode) {
            // The local length check runs only when registering. Sign-in passes no local error for
            // the password.
            newPasswordLengthError(password, language)
        } else {
            null
        }
        AccountPasswordField(
            label = passwordLabel,
            value = password,
            enabled = !busy,
            language = language,
            errorText = newPasswordLengthError,
            onValueChange = {
                password = it
                onClearErrors()
            },
        )
        if (registerMode) {
            Text(
                text = text(
                    language,
                    "建议使用较长的短语，避免常见密码或连续字符。",
                    "Try a longer passphrase. Avoid common passwords and predictable sequences.",
                ),
                fontSize = 12.sp,
            )
            AccountPasswordField(
                label = text(language, "确认密码", "Confirm password"),
                value = registerConfirmPassword,
                enabled = !busy,
                language = language,
                onValueChange = { registerConfirmPassword = it },
            )
            // Mismatch feedback while the user types the confirmation.
            if (
                registerConfirmPassword.isNotEmpty() &&
                password != registerConfirmPassword
            ) {
                Text(
                    text = text(
                        language,
                        "两次密码不一致",
                        "Passwords don't match",
                    ),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // 8-digit email code; only ASCII digits are kept.
            OutlinedTextField(
                value = emailCode,
                onValueChange = { emailCode = it.filter { c -> c in '0'..'9' }.take(8) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                label = {
                    Text(
                        text = text(language, "邮箱验证码（8 位）", "Email code (8 digits)"),
                    )
                },
            )
            TextButton(
                onClick = {
                    codeSending = true
                    codeError = null
                    emailCodeError = null
                    onSendCode(email.trim()) { message ->
                        codeSending = false
                        if (message == null) {
                            // A null message means the code was sent. The button stays disabled
                            // while cooldown is non-zero.
                            cooldown = 60
                            // Count the cooldown down to zero so the button
                            // re-enables.
                            scope.launch {
                                // 59 one-second steps take cooldown from 60 to 1, and the final
                                // assignment sets it to 0. The button re-enables after about 59 s.
                                // The > 0 guard stops the count from going below zero if cooldown
                                // was changed elsewhere meanwhile.
                                repeat(59) {
                                    delay(1_000L)
                                    if (cooldown > 0) cooldown -= 1
                                }
                                cooldown = 0
                            }
                        } else {
                            // Rate-limit detection is a case-insensitive substring match on the
                            // returned message. Any other failure, including an empty message,
                            // gets the generic send-failed text.
                            val lower = message.lowercase()
                            codeError = if (
                                lower.contains("password try") ||
                                lower.contains("password_attempts_exhausted") ||
                                lower.contains("too many")
                            ) {
                                text(
                                    language,
                                    "已达到发送上限（每小时 3 次），请 1 小时后再试。",
                                    "Too many attempts (3 per hour). Try again in 1 hour.",
                                )
                            } else {
                                text(language, "发送失败，请稍后重试。", "Couldn't send. Try again later.")
                            }
                        }
                    }
                },
                enabled = !busy && emailValid && docsAgreed && documents != null && cooldown == 0,
            ) {
                Text(
                    text = text(language, "发送验证码", "Send code"),
                )
            }
            emailCodeError?.let { message ->
                Text(
                    text = message,
                    fontSize = 12.sp,
                )
            }
            // codeError may hold either the localized text set above or another message. In both
            // cases it is passed to userFacingError with the send-failed fallback.
            codeError?.let { message ->
                Text(
                    text = userFacingError(
                        language,
                        message,
                        "发送失败，请稍后重试。",
                        "Couldn't send. Try again later.",
                    ),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }
        }
        // Shown only for sign-in. It is gated on loading, not busy, unlike the input fields.
        if (!registerMode) {
            TextButton(
                onClick = onForgotPassword,
                enabled = !loading,
            ) {
                Text(
                    text = text(language, "忘记密码", "Forgot password?"),
                )
            }
        }
        // Age / Privacy / Terms agreement, shown in register mode.
        if (registerMode) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = docsAgreed,
                    onCheckedChange = { docsAgreed = it },
                    enabled = documents != null && !loading,
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    text = text(
                        language,
                        "我已年满 18 周岁，并已阅读和同意隐私政策及用户协议。",
                        "I’m 18 or older and have read and agree to the Privacy Policy and Terms of Service.",
                    ),
                    fontSize = 12.sp,
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { onOpenDocument("privacy") }) {
                    Text(
                        text = text(language, "隐私政策", "Privacy Policy"),
                    )
                }
                TextButton(onClick = { onOpenDocument("terms") }) {
                    Text(
                        text = text(language, "用户协议", "Terms of Service"),
                    )
                }
            }
            documentsError?.let { message ->
                Text(
                    text = message,
                    fontSize = 12.sp,
                )
            }
            // The loading hint appears only while documents are still null and no load error has
            // arrived.
            if (documents == null && documentsError == null) {
                Text(
                    text = text(language, "正在加载文档…", "Loading documents…"),
                    fontSize = 12.sp,
                )
            }
        }
        // The invalid-email hint is suppressed for an empty or blank field. emailValid still gates
        // the send button.
        if (email.isNotBlank() && !emailValid) {
            Text(
                text = text(language, "请输入有效的邮箱地址", "Enter a valid email address."),
                color = Color(0xFFB85A42),
                fontSize = 12.sp,
            )
        }
        // Submit-time server error.
        serverError?.let { message ->
            Text(
                text = userFacingError(
                    language,
                    message,
                    if (registerMode) "暂时无法创建账号，请重试。" else "暂时无法登录，请重试。",
                    if (registerMode) "Couldn't create your account. Try again." else "Couldn't sign in. Try again.",
                ),
                color = Color(0xFFB85A42),
                fontSize = 12.sp,
            )
        }
    }
}
