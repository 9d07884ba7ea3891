/*
 * Changes the password through the view model, then calls accountSecurityComplete with a no-op
 * code setter and a notice to sign in again. If the model call throws, the completion step is
 * skipped and the exception reaches the caller.
 */
package com.elnetra.swimai.ui

internal suspend fun changeAccountPassword(
    model: SwimViewModel,
    language: AppLanguage,
    currentPassword: String,
    newPassword: String,
    confirmation: String,
    setNewPassword: (String) -> Unit,
    setConfirmation: (String) -> Unit,
    setCurrentPassword: (String) -> Unit,
    setNotice: (String?) -> Unit,
    setSignedIn: (Boolean) -> Unit,
    markDone: () -> Unit
) {
    model.changeAccountPassword(currentPassword, newPassword)
    accountSecurityComplete(setCurrentPassword, setNewPassword, setConfirmation, {}, setNotice, setSignedIn, markDone, text(language, "密码已修改，请使用新密码登录。", "Password changed. Please sign in with the new password."))
}
