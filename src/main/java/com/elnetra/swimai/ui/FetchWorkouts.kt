/*
 * Loads the workout summaries from the model's api using the session's access token.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WorkoutSummary

internal suspend fun fetchWorkouts(model: SwimViewModel, session: AccountSession): List<WorkoutSummary> {
    return model.api.listWorkouts(session.accessToken)
}
