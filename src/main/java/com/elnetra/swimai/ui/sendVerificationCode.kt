package com.elnetra.swimai.ui

import androidx.compose.runtime.MutableState
import com.elnetra.swimai.network.presentationError
import java.util.concurrent.CancellationException

private suspend fun sendVerificationCode(
    requestCode: suspend (String) -> Unit,
    language: AppLanguage,
    email: MutableState<String>,
    cooldown: MutableState<Int>,
    codeNotice: MutableState<String>,
    codeError: MutableState<String>,
    codeSending: MutableState<Boolean>,
) {
    try {
        requestCode(email.value)
        // The 60 cooldown is set only after the request returns without throwing.
        cooldown.value = 60
        codeNotice.value = text(
            language,
            "如符合条件，验证码会发送到该邮箱，10 分钟内有效。没收到请检查垃圾邮件，或稍后重发。",
            "If eligible, a code will arrive shortly and expire in 10 minutes. Check spam or try again later.",
        )
    } catch (throwable: Exception) {
        // Rethrow cancellation so the coroutine actually stops instead of showing it as an error.
        if (throwable is CancellationException) throw throwable
        codeError.value = presentationError(throwable)
    } finally {
        // Runs on success, failure and cancellation, so the sending flag is always cleared.
        codeSending.value = false
    }
}
