/*
 * Claims a watch pairing by passing the QR payload and the session's access token to the view
 * model's API.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WatchQrPayload

suspend fun claimWatchQrPairing(viewModel: SwimViewModel, session: AccountSession, payload: WatchQrPayload) {
    viewModel.api.claimWatchQrPairing(session.accessToken, payload)
}
