package com.elnetra.swimai.ui

import androidx.compose.runtime.MutableState

/**
 * Captures the state holders, so each call sees their current values.
 */
private fun loginAction(
    scanAfterLogin: MutableState<Boolean>,
    accountDialogVisible: MutableState<Boolean>,
): () -> Unit = {
    requestLogin(scanAfterLogin, accountDialogVisible)
}
