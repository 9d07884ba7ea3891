/*
 * Requests a reset code for the email in the chosen language. Only after the request returns does
 * it set the cooldown to 60 and show the notice.
 */
package com.elnetra.swimai.ui

internal suspend fun requestPasswordResetEmail(
    model: SwimViewModel,
    language: AppLanguage,
    email: String,
    setCooldown: (Int) -> Unit,
    setNotice: (String?) -> Unit
) {
    model.requestPasswordReset(email, language)
    setCooldown(60)
    setNotice(text(language, "若该邮箱已注册，将收到验证码，10 分钟内有效。未收到请检查垃圾邮件，或稍后重发。", "If an account uses this email, we’ll send a code that expires in 10 minutes. Check spam or try again later."))
}
