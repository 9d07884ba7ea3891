/*
 * Wraps a real SwimApi and forwards every call to it except two. Workout listing merges in the
 * simulated summaries, and report lookup returns a simulated report when the id matches one.
 */
package com.elnetra.swimai

import com.elnetra.swimai.network.SwimApi
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary

internal class SimulationSwimApi(
    private val real: SwimApi,
    private val reports: List<WorkoutReport>,
) : SwimApi by real {
    override suspend fun listWorkouts(accessToken: String): List<WorkoutSummary> {
        // Drops any sim-v1- workouts the real service returns so they are not listed twice. The
        // merged list is sorted newest first.
        val actual = real.listWorkouts(accessToken).filterNot { it.id.startsWith("sim-v1-") }
        return (actual + reports.map(WorkoutReport::workout)).sortedByDescending(WorkoutSummary::startDate)
    }

    override suspend fun getWorkoutReport(accessToken: String, workoutId: String): WorkoutReport =
        reports.firstOrNull { it.workout.id == workoutId } ?: real.getWorkoutReport(accessToken, workoutId)
}
