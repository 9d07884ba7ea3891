/*
 * Holds a workout's laps, an optional lap summary and their source.
 */
package com.elnetra.swimai.network

data class WorkoutAnalysis(
    val source: String,
    val laps: List<SwimLap>,
    val lapSummary: LapAnalysisSummary?,
)
