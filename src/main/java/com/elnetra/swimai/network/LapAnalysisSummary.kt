/*
 * Lap analysis summary with durations, standout lap sequence numbers and match counts; every field
 * is nullable.
 */
package com.elnetra.swimai.network

data class LapAnalysisSummary(
    val lapDurationSeconds: Double?,
    val nonLapDurationSeconds: Double?,
    val fastestLapSequence: Int?,
    val lowestSwolfLapSequence: Int?,
    val heartRateCoveredLapCount: Int?,
    val distanceAndStrokeMatchedLapCount: Int?,
)
