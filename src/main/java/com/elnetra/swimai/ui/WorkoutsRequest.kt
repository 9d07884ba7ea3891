/*
 * Wraps the workouts fetch in the model's requestResult, giving callers a Result of summaries.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WorkoutSummary

internal suspend fun workoutsRequest(model: SwimViewModel, session: AccountSession): Result<List<WorkoutSummary>> {
    return model.requestResult { fetchWorkouts(model, session) }
}
