/*
 * Fetches the watch pairing status, taking a raw access token instead of a session.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WatchPairingStatus

suspend fun fetchWatchPairingStatus(viewModel: SwimViewModel, accessToken: String): WatchPairingStatus {
    return viewModel.api.getWatchPairingStatus(accessToken)
}
