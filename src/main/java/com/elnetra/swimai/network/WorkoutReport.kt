/*
 * Bundles one workout's summary with its lap analysis.
 */
package com.elnetra.swimai.network

data class WorkoutReport(
    val workout: WorkoutSummary,
    val analysis: WorkoutAnalysis,
)
