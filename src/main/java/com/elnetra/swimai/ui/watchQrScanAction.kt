package com.elnetra.swimai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Captures the state holders, not their values, so the current state is read each time the action
 * runs.
 */
private fun watchQrScanAction(
    latestState: State<SwimUiState>,
    scanAfterLogin: MutableState<Boolean>,
    accountDialogVisible: MutableState<Boolean>,
    watchQrScanRequested: MutableState<Boolean>,
): () -> Unit = {
    requestWatchQrScan(
        latestState = latestState,
        scanAfterLogin = scanAfterLogin,
        accountDialogVisible = accountDialogVisible,
        watchQrScanRequested = watchQrScanRequested,
    )
}
