/*
 * Requests a new pairing code from the view model's API using the session's access token.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.PairingCode

suspend fun generatePairingCode(viewModel: SwimViewModel, session: AccountSession): PairingCode {
    return viewModel.api.generatePairingCode(session.accessToken)
}
