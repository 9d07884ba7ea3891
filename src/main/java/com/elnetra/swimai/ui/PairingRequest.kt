/*
 * Wraps the pairing status fetch in the model's requestResult, giving callers a Result.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WatchPairingStatus

internal suspend fun pairingRequest(model: SwimViewModel, session: AccountSession): Result<WatchPairingStatus> {
    return model.requestResult { fetchPairingStatus(model, session) }
}
