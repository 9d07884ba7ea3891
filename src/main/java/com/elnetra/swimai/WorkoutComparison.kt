package com.elnetra.swimai

import com.elnetra.swimai.network.WorkoutSummary
import kotlin.math.roundToInt

/**
 * Pool lengths are rounded before grouping, so 24.6 m and 25.4 m share a group. The result is
 * empty when no pool length has two complete workouts.
 */
object WorkoutComparison {
    // Groups complete workouts by rounded pool length. Among groups with at least two workouts,
    // picks the one with the latest workout, then the largest one. Returns it newest first.
    fun select(workouts: List<WorkoutSummary>): List<WorkoutSummary> =
        workouts
            .filter { it.poolLengthMeters != null && (it.distanceMeters ?: 0.0) > 0 && it.durationSeconds > 0 && (it.averagePaceSecondsPer100m ?: 0.0) > 0 }
            .groupBy { it.poolLengthMeters!!.roundToInt() }
            .values
            .filter { it.size >= 2 }
            .maxWithOrNull(compareBy<List<WorkoutSummary>> { group -> group.maxOf { it.startDate } }.thenBy { it.size })
            ?.sortedByDescending { it.startDate }
            .orEmpty()
}
