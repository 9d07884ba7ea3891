/*
 * Calls the api's unpairWatch with the session's access token.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession

internal suspend fun unpairWatchRequest(model: SwimViewModel, session: AccountSession) {
    model.api.unpairWatch(session.accessToken)
}
