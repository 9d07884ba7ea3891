package com.elnetra.swimai.ui

import androidx.compose.runtime.MutableState

internal suspend fun changeAccountPassword(
    model: SwimViewModel,
    language: AppLanguage,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmation: MutableState<String>,
    code: MutableState<String>,
    notice: MutableState<String>,
    deleted: MutableState<Boolean>,
    done: MutableState<Boolean>
) {
    // A failure here skips the completion step, leaving the passwords in place so the user can
    // retry.
    model.changeAccountPassword(currentPassword.value, newPassword.value)
    // Unlike account deletion, this completion does not request clearing sensitive fields.
    accountSecurityComplete(currentPassword, newPassword, confirmation, code, notice, deleted, done, text(language, "密码已修改，请使用新密码登录。", "Password changed. Please sign in with the new password."))
}
