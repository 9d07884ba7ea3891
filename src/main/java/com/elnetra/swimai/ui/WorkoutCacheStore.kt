/*
 * Marks a workout as simulated when either its id prefix or its schema version matches, and copies
 * snapshots without such workouts.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WorkoutSummary

internal fun WorkoutSummary.isSimulatedWorkout(): Boolean =
    id.startsWith("sim-v1-") || schemaVersion == "simulation-v1"

internal fun WorkoutCacheSnapshot.withoutSimulatedWorkouts(): WorkoutCacheSnapshot =
    copy(workouts = workouts.filterNot(WorkoutSummary::isSimulatedWorkout))
