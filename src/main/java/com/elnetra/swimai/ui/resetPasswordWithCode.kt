/*
 * Confirms a reset with the email, code and new password. It then passes the field setters to
 * accountSecurityComplete, including setCode, which the other flows replace with a no-op. The
 * notice asks for a fresh sign-in and for the watch to be linked again.
 */
package com.elnetra.swimai.ui

internal suspend fun resetPasswordWithCode(
    model: SwimViewModel,
    language: AppLanguage,
    email: String,
    code: String,
    newPassword: String,
    setCurrentPassword: (String) -> Unit,
    setNewPassword: (String) -> Unit,
    setConfirmation: (String) -> Unit,
    setCode: (String) -> Unit,
    setNotice: (String?) -> Unit,
    setSignedIn: (Boolean) -> Unit,
    markDone: () -> Unit
) {
    model.confirmPasswordReset(email, code, newPassword)
    accountSecurityComplete(setCurrentPassword, setNewPassword, setConfirmation, setCode, setNotice, setSignedIn, markDone, text(language, "密码已重置，请使用新密码登录，并重新绑定手表。", "Password reset. Sign in with your new password and link your watch again."))
}
