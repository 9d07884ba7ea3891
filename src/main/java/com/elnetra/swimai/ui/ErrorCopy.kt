/*
 * Holds the user-facing wording for error codes as a single lookup table. Each code maps to a pair
 * whose first element is the Chinese text and whose second is the English text, so a caller
 * chooses the language by taking first or second. The table has no logic of its own.
 */
package com.elnetra.swimai.ui

internal object ErrorCopy {
  /**
   * Lookups match the exact code string and return null for any code not listed. With mapOf, a
   * repeated key keeps only its last pair, so adding a code twice silently drops the earlier text.
   * The 6–128 character rule appears in both PASSWORD_POLICY and VALIDATION_ERROR, in both
   * languages, so changing the limit means updating all four strings. UNAUTHENTICATED and
   * ACCOUNT_CHANGED both tell the user to sign in again.
   */
  val messages = mapOf(
    "PASSWORD_POLICY" to ("新密码需要 6–128 个字符。旧密码登录不受此限制。" to "Use 6–128 characters for a new password. You can still sign in with your old password."),
    "WEAK_PASSWORD" to ("这个密码太容易猜到，请换一个较长、不常见的短语。" to "This password is easy to guess. Try a longer, less common passphrase."),
    "PASSWORD_UNCHANGED" to ("新密码不能与当前密码相同。" to "Choose a password different from your current one."),
    "EMAIL_VERIFICATION_REQUIRED" to ("请更新应用并输入邮箱验证码后注册。" to "Update the app and enter your email verification code to register."),
    "INVALID_REGISTRATION_CODE" to ("邮箱验证码错误、已过期或尝试次数过多，请重新获取。" to "The email code is invalid, expired, or has too many failed attempts. Request a new code."),
    "REGISTRATION_UNAVAILABLE" to ("邮箱验证暂不可用，请稍后再试。" to "Email verification is temporarily unavailable. Try again later."),
    "INVALID_CREDENTIALS" to ("邮箱或密码不正确。" to "Incorrect email or password."),
    "EMAIL_IN_USE" to ("该邮箱已注册，请登录或重置密码。" to "This email is already registered. Sign in or reset your password."),
    "PASSWORD_MISMATCH" to ("当前密码不正确。" to "Current password is incorrect."),
    "INVALID_RESET_CODE" to ("验证码错误、已过期或尝试次数过多，请重新获取。" to "The code is invalid, expired, or has too many failed attempts. Request a new code."),
    "UNAUTHENTICATED" to ("登录状态已失效，请重新登录。" to "Your session has expired. Sign in again."),
    "ACCOUNT_CHANGED" to ("账号状态已变化，请重新登录。" to "Your account status has changed. Sign in again."),
    "RATE_LIMITED" to ("操作过于频繁，请稍后再试。" to "Too many requests. Try again later."),
    "INTERNAL_ERROR" to ("服务暂时不可用，请稍后重试。" to "The service is temporarily unavailable. Try again later."),
    "UNSUPPORTED_MEDIA_TYPE" to ("请求格式不受支持，请更新应用后重试。" to "Update the app and try again."),
    "LEGAL_UNAVAILABLE" to ("隐私政策和用户协议发布前，暂不能注册。" to "Registration is unavailable until the Privacy Policy and Terms of Service are published."),
    "LEGAL_CONSENT_REQUIRED" to ("文档已更新，请重新进入注册并阅读同意。" to "The documents have changed. Reopen registration to review and accept them."),
    "RECOVERY_UNAVAILABLE" to ("密码重置暂不可用，请稍后再试。" to "Password reset is temporarily unavailable. Try again later."),
    "FEEDBACK_CONFLICT" to ("反馈内容已变化，请重新编辑后提交。" to "Your feedback has changed. Edit it and submit again."),
    "VALIDATION_ERROR" to ("请检查邮箱、验证码及密码。新密码需要 6–128 个字符。" to "Check your email, code, and password. New passwords need 6–128 characters."),
    "INVALID_REQUEST" to ("请检查填写内容后重试。" to "Check your details and try again."),
    "NETWORK_TIMEOUT" to ("连接超时，请稍后重试。" to "Connection timed out. Try again later."),
    "NETWORK_ERROR" to ("网络连接失败，请检查网络后重试。" to "Couldn't connect. Check your connection and try again."),
    "INVALID_RESPONSE" to ("服务返回异常，请稍后重试。" to "Couldn't read the service response. Try again later."),
    "SCANNER_UNAVAILABLE" to ("无法打开扫码器，请检查 Google Play 服务是否可用后重试。" to "Couldn't open the scanner. Check that Google Play services is available, then try again."),
  )
}
