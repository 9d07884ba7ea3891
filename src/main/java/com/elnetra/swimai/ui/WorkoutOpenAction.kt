/*
 * No-argument action that calls the stored callback with the stored workout, both fixed at
 * construction.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WorkoutSummary

internal class WorkoutOpenAction(
    private val onOpenWorkout: (WorkoutSummary) -> (Unit),
    private val workout: WorkoutSummary
) : Function0<Unit> {
    override fun invoke() {
        return onOpenWorkout(workout)
    }
}
