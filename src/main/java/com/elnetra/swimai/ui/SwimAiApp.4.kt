package com.elnetra.swimai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.elnetra.swimai.network.LegalConsent
import com.elnetra.swimai.network.LegalDocuments
import kotlinx.coroutines.launch

// A new e-mail invalidates the entered code and any earlier errors.
private fun onEmailChanged(
    email: MutableState<String>,
    code: MutableState<String>,
    submitError: MutableState<String?>,
    verifyError: MutableState<String?>,
    onDone: () -> Unit
) = { it: String ->
    setEmail(email, it)
    setVerificationCode(code, "")
    setSubmitError(submitError, null)
    setVerifyError(verifyError, null)
    onDone()
}

/**
 * Unlike an e-mail change, a password change keeps the code and errors.
 */
private fun onPasswordChanged(
    password: MutableState<String>,
    onDone: () -> Unit
) = { it: String ->
    setPassword(password, it)
    onDone()
}

/**
 * The sending flag and both errors are set before the coroutine starts, so the UI reflects the new
 * attempt even before submitFromForm runs.
 */
private fun onSubmitClicked(
    scope: kotlinx.coroutines.CoroutineScope,
    sending: MutableState<Boolean>,
    verifyError: MutableState<String?>,
    submitError: MutableState<String?>,
    onSendCode: suspend (String) -> Unit,
    language: AppLanguage,
    email: MutableState<String>,
    password: MutableState<String>
): () -> Unit = {
    setSending(sending, true)
    setVerifyError(verifyError, null)
    setSubmitError(submitError, null)
    scope.launch {
        // The sending state is handed to submitFromForm, which is the only place this request can
        // update it after launch.
        submitFromForm(onSendCode, language, email, password, submitError, verifyError, sending)
    }
}

/**
 * Sending takes priority over the countdown, so a resend already in flight never shows seconds. A
 * countdown of 42 gives "Resend in 42s", and any value of 0 or less shows the plain send label.
 */
@Composable
private fun RowScope.sendCodeLabel(
    language: AppLanguage,
    sending: MutableState<Boolean>,
    countdown: MutableState<Int>
) = Text(
    text(
        language,
        if (isSending(sending)) "\u6b63\u5728\u53d1\u9001\u2026"
        else if (resendCountdown(countdown) > 0) "${resendCountdown(countdown)} \u79d2\u540e\u91cd\u53d1"
        else "\u53d1\u9001\u9a8c\u8bc1\u7801",
        if (isSending(sending)) "Sending\u2026"
        else if (resendCountdown(countdown) > 0) "Resend in ${resendCountdown(countdown)}s"
        else "Send code"
    )
)

/**
 * Sign-in needs only that the password is 1 to 128 characters (as counted by passwordCharacters),
 * and that the form is ready and not busy.
 */
@Composable
private fun submitButton(
    busy: Boolean,
    ready: Boolean,
    onSubmit: (String, String, Boolean, LegalConsent?, String?) -> Unit,
    email: MutableState<String>,
    isRegister: MutableState<Boolean>,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    verificationCode: MutableState<String>,
    agreed: MutableState<Boolean>,
    documents: MutableState<LegalDocuments?>,
    language: AppLanguage
) {
    // Registering also needs a valid new password, a matching confirmation, an 8-character code and accepted documents.
    val canSubmit = !busy && ready && passwordCharacters(
        passwordValue(password)
    ) in 1..128 && (!isRegisterMode(isRegister) || validNewPasswordLength(passwordValue(password)) && passwordValue(
        password
    ) == confirmPasswordValue(confirmPassword) && codeValue(
        verificationCode
    ).length == 8 && isAgreed(agreed) && documentsValue(documents) != null)
    // The click lambda reads every field's current value when it is clicked, so the remember keys
    // only decide when a new lambda object is created.
    androidx.compose.material3.Button(
        onClick = remember(onSubmit, email, isRegister) {
            { submitAccount(onSubmit, email, password, isRegister, documents, verificationCode) }
        }, modifier = androidx.compose.ui.Modifier.height(46.dp), enabled = canSubmit,
        shape = RoundedCornerShape(14.dp), colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = Color(0xFF17304F),
            contentColor = androidx.compose.ui.graphics.Color.White,
            disabledContainerColor = Color(0xFFE0E6EE),
            disabledContentColor = Color(0xFF526176)
        )
    ) { buttonLabel(language, isRegister) }
}

private fun submitAccount(
    onSubmit: (String, String, Boolean, LegalConsent?, String?) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    isRegister: MutableState<Boolean>,
    documents: MutableState<LegalDocuments?>,
    code: MutableState<String>
) {
    // The mode is read once, so the flag and the two optional arguments always agree.
    val registering = isRegisterMode(isRegister)
    // Consent and code are passed only when registering. Sign-in always sends null for both, even
    // if a code or documents are still held in state.
    onSubmit(
        accountEmail(email),
        passwordValue(password),
        registering,
        if (registering) documentsValue(documents)?.consent else null,
        if (registering) codeValue(code) else null
    )
}

@Composable
private fun RowScope.buttonLabel(
    language: AppLanguage,
    isRegister: MutableState<Boolean>
) =
    Text(
        text(
            language,
            if (isRegisterMode(isRegister)) "\u521b\u5efa\u8d26\u53f7" else "\u767b\u5f55",
            if (isRegisterMode(isRegister)) "Create account" else "Sign in"
        )
    )

/**
 * The label names the other mode, the one a tap switches to.
 */
@Composable
private fun RowScope.switchModeLabel(
    language: AppLanguage,
    isRegister: MutableState<Boolean>
) =
    Text(
        text(
            language,
            if (isRegisterMode(isRegister)) "\u5df2\u6709\u8d26\u53f7\uff0c\u53bb\u767b\u5f55" else "\u6ca1\u6709\u8d26\u53f7\uff0c\u521b\u5efa",
            if (isRegisterMode(isRegister)) "Already have an account? Sign in" else "No account? Create one"
        )
    )

internal fun currentLanguage(state: androidx.compose.runtime.State<AppLanguage>) =
    state.value

private fun readUiState(state: androidx.compose.runtime.State<SwimUiState>) = state.value
private fun readUiStateSecond(state: androidx.compose.runtime.State<SwimUiState>) = state.value
internal fun setWebView(state: MutableState<android.webkit.WebView?>, value: android.webkit.WebView) = state.let { it.value = value }
private fun setSwimText(state: MutableState<String>, value: String) = run { state.value = value }
internal fun setSwimUrl(state: MutableState<String>, value: String) = state.let { it.value = value }
internal fun swimUrl(state: androidx.compose.runtime.State<String>) = state.value
private fun setSwimError(state: MutableState<String?>, value: String?) = run { state.value = value }
private fun setSwimNotice(state: MutableState<String?>, value: String?) = run { state.value = value }
private fun setEmail(state: MutableState<String>, value: String) = run { state.value = value }
private fun setPassword(state: MutableState<String>, value: String) = run { state.value = value }
private fun setConfirmPassword(state: MutableState<String>, value: String) = run { state.value = value }
private fun setVerificationCode(state: MutableState<String>, value: String) = run { state.value = value }
internal fun setSubmitError(state: MutableState<String?>, value: String?) = run { state.value = value }
internal fun setVerifyError(state: MutableState<String?>, value: String?) = run { state.value = value }
private fun setDocuments(state: MutableState<LegalDocuments?>, value: LegalDocuments?) = run { state.value = value }
private fun setFormMessage(state: MutableState<String?>, value: String?) = run { state.value = value }
