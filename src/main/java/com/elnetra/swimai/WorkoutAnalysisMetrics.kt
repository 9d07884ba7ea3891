/*
 * Turns each lap into LapMetrics with pace per 100 m, strokes per minute and metres per stroke,
 * keeping the order of the laps.
 */
package com.elnetra.swimai

import com.elnetra.swimai.network.SwimLap

internal object WorkoutAnalysisMetrics {
    fun from(laps: List<SwimLap>): List<LapMetrics> = laps.map { lap ->
        val distance = lap.distanceMeters
        val strokes = lap.strokeCount
        // For example, 50 m in 40 s with 20 strokes gives a pace of 80 s, a cadence of 30 and 2.5
        // m per stroke. A missing or zero distance leaves the pace null.
        val pacePer100m = distance
            ?.takeIf { it > 0.0 }
            ?.let { lap.durationSeconds / it * 100.0 }
        val cadencePerMinute = strokes
            ?.takeIf { it >= 0.0 }
            ?.let { it / lap.durationSeconds * 60.0 }
        // Zero strokes still give a cadence of 0 but no metres per stroke, because this needs a
        // positive count.
        val metersPerStroke = if (distance != null && strokes != null && strokes > 0.0) distance / strokes else null
        LapMetrics(lap, pacePer100m, cadencePerMinute, metersPerStroke)
    }
}
