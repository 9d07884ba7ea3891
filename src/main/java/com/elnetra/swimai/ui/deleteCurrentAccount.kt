package com.elnetra.swimai.ui

import androidx.compose.runtime.MutableState

internal suspend fun deleteCurrentAccount(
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
    // Completion runs only after this returns without throwing.
    model.deleteCurrentAccount(currentPassword.value)
    // Only this flow passes clearSensitiveFields = true.
    accountSecurityComplete(currentPassword, newPassword, confirmation, code, notice, deleted, done, text(language, "账号已停用，云端数据正在删除。本机账号数据已清除。", "Account disabled. Cloud data is being deleted; local account data has been cleared."), clearSensitiveFields = true)
}
