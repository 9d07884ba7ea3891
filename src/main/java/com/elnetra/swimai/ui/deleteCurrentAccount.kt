/*
 * Asks the view model to delete the current account using the current password. It then runs
 * accountSecurityComplete with a no-op code setter and a deletion notice. An exception skips that
 * step.
 */
package com.elnetra.swimai.ui

internal suspend fun deleteCurrentAccount(
    model: SwimViewModel,
    language: AppLanguage,
    currentPassword: String,
    setCurrentPassword: (String) -> Unit,
    setNewPassword: (String) -> Unit,
    setConfirmation: (String) -> Unit,
    setNotice: (String?) -> Unit,
    setSignedIn: (Boolean) -> Unit,
    markDone: () -> Unit
) {
    model.deleteCurrentAccount(currentPassword)
    accountSecurityComplete(setCurrentPassword, setNewPassword, setConfirmation, {}, setNotice, setSignedIn, markDone, text(language, "账号已停用，云端数据正在删除。本机账号数据已清除。", "Account disabled. Cloud data is being deleted; local account data has been cleared."))
}
