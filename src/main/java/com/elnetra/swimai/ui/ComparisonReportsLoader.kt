/*
 * Opens its own coroutine scope, so callers need only a suspend context; the scope waits for both
 * fetches, and a failure in either one cancels the other.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WorkoutReport
import kotlinx.coroutines.coroutineScope

suspend fun loadComparisonReports(
    viewModel: SwimViewModel,
    session: AccountSession,
    baseWorkoutId: String,
    compareWorkoutId: String,
): List<WorkoutReport> = coroutineScope {
    fetchComparisonReports(viewModel, session, baseWorkoutId, compareWorkoutId)
}
