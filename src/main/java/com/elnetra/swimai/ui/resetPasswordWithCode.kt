package com.elnetra.swimai.ui

import androidx.compose.runtime.MutableState

/**
 * Sends the code and new password, then clears the form and shows a notice that the watch must be
 * linked again.
 */
internal suspend fun resetPasswordWithCode(
    model: SwimViewModel,
    language: AppLanguage,
    email: MutableState<String>,
    code: MutableState<String>,
    newPassword: MutableState<String>,
    currentPassword: MutableState<String>,
    confirmation: MutableState<String>,
    notice: MutableState<String>,
    deleted: MutableState<Boolean>,
    done: MutableState<Boolean>
) {
    // If this throws, the completion step below never runs, so the entered fields and flags keep
    // their values.
    model.confirmPasswordReset(email.value, code.value, newPassword.value)
    accountSecurityComplete(currentPassword, newPassword, confirmation, code, notice, deleted, done, text(language, "密码已重置，请使用新密码登录，并重新绑定手表。", "Password reset. Sign in with your new password and link your watch again."))
}
