/*
 * Fetches the report for the base side of a comparison, using the session's access token and the
 * given workout id.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WorkoutReport

suspend fun fetchBaseWorkoutReport(
    viewModel: SwimViewModel,
    session: AccountSession,
    baseWorkoutId: String,
): WorkoutReport = viewModel.api.getWorkoutReport(session.accessToken, baseWorkoutId)
