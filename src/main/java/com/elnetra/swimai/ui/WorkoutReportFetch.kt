/*
 * Fetches the full report for a listed workout by passing its summary's id and the session's
 * access token to the API.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary

suspend fun fetchWorkoutReport(
    viewModel: SwimViewModel,
    session: AccountSession,
    workout: WorkoutSummary,
): WorkoutReport = viewModel.api.getWorkoutReport(session.accessToken, workout.id)
