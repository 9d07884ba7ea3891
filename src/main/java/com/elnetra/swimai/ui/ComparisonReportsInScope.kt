/*
 * Runs the base and compare report fetches concurrently as children of the receiver scope and
 * returns them as a two-element list.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession
import com.elnetra.swimai.network.WorkoutReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.fetchComparisonReports(
    viewModel: SwimViewModel,
    session: AccountSession,
    baseWorkoutId: String,
    compareWorkoutId: String,
): List<WorkoutReport> {
    val base = async { fetchBaseWorkoutReport(viewModel, session, baseWorkoutId) }
    val compare = async { fetchCompareWorkoutReport(viewModel, session, compareWorkoutId) }
    // Awaiting base first keeps the order fixed as base then compare, whichever request finishes
    // first.
    return listOf(base.await(), compare.await())
}
