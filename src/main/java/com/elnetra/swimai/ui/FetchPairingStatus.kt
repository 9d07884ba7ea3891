/*
 * Asks the model's api for the watch pairing status, authenticated with the session's access
 * token.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WatchPairingStatus

internal suspend fun fetchPairingStatus(model: SwimViewModel, session: AccountSession): WatchPairingStatus {
    return model.api.getWatchPairingStatus(session.accessToken)
}
