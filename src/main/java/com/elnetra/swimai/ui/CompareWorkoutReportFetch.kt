/*
 * Fetches the report for the compared side; it makes the same API call as the base fetch, with a
 * different id.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WorkoutReport

suspend fun fetchCompareWorkoutReport(
    viewModel: SwimViewModel,
    session: AccountSession,
    compareWorkoutId: String,
): WorkoutReport = viewModel.api.getWorkoutReport(session.accessToken, compareWorkoutId)
