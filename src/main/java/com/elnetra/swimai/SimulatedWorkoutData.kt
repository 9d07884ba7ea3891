/*
 * Builds a fixed list of simulated pool workouts from nothing but the list index and the given
 * day, with no randomness. Each index fixes the pool length, distance, style and pace offsets.
 * Laps are generated with rest pauses between four-lap blocks. The laps are then totalled into a
 * WorkoutSummary and a LapAnalysisSummary that match them.
 */
package com.elnetra.swimai

import com.elnetra.swimai.network.LapAnalysisSummary
import com.elnetra.swimai.network.SwimLap
import com.elnetra.swimai.network.WorkoutAnalysis
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.sin

/**
 * Deterministic local showcase data. Each id carries the "sim-v1-" prefix.
 */
internal object SimulatedWorkoutData {
    /**
     * Produces 40 reports, indexes 0 to 39. Each index moves the start date three days further
     * back, so report 0 is the most recent.
     */
    fun reports(today: LocalDate = LocalDate.of(2026, 9, 9)): List<WorkoutReport> = List(40) { index ->
        val styles = listOf("FREESTYLE", "BREASTSTROKE", "BACKSTROKE", "BUTTERFLY")
        // Indexes whose last digit is 0 to 4 use a 50 m pool, and those ending in 5 to 9 use a 25
        // m pool.
        val poolLengthMeters = if (index % 10 < 5) 50.0 else 25.0
        val distanceMeters = listOf(1_000, 1_500, 800, 400, 1_200, 2_000, 750, 600)[index % 8].toDouble()
        val expectedLaps = (distanceMeters / poolLengthMeters).toInt()
        val laps = ArrayList<SwimLap>(expectedLaps)
        var elapsed = 0.0
        for (lapNumber in 1..expectedLaps) {
            // Indexes ending in 4 or 9 swim a medley that changes style every four laps. The rest
            // keep the one style picked by index mod 5.
            val style = if (index % 5 == 4) styles[((lapNumber - 1) / 4) % styles.size] else styles[index % 5]
            // Each style has a base number of seconds per 100 m, plus a sine wobble of up to ±9 s
            // and an index offset of 0, 3, 6 or 9 s.
            val secondsPer100 = mapOf("FREESTYLE" to 125.0, "BREASTSTROKE" to 185.0, "BACKSTROKE" to 155.0, "BUTTERFLY" to 140.0).getValue(style) +
                9 * sin((lapNumber - 1) * 0.8 + index) + (index % 4) * 3
            val lapDuration = secondsPer100 * poolLengthMeters / 100.0
            // Freestyle and backstroke take 40 strokes per 100 m and the others 26, scaled to the
            // pool length, plus 0 to 2 depending on the lap.
            val strokes = ((if (style == "FREESTYLE" || style == "BACKSTROKE") 40 else 26) * poolLengthMeters / 100.0) +
                ((lapNumber - 1) % 3)
            val startSeconds = elapsed
            elapsed += lapDuration
            // Rest pause after every fourth lap, except after the last block
            if (lapNumber % 4 == 0 && lapNumber / 4 <= (expectedLaps / 4 - 1).coerceAtLeast(0)) {
                // For example, index 3 swims 8 laps of 50 m, so one 45 s pause follows lap 4 and
                // none follows lap 8.
                elapsed += 15.0 + (index % 4) * 10.0
            }
            // Report 12 has no heart rate, so its average is null and its covered lap count is 0.
            val heartRate = if (index == 12) null else styles.indexOf(style) * 7 + 125.0 + (lapNumber - 1) % 13
            laps += SwimLap(
                sequence = lapNumber,
                durationSeconds = lapDuration,
                strokeStyle = style,
                distanceMeters = poolLengthMeters,
                strokeCount = strokes,
                swolfScore = lapDuration + strokes,
                averageHeartRateBpm = heartRate,
                startOffsetSeconds = startSeconds,
            )
        }
        val activeDuration = laps.sumOf { it.durationSeconds }
        // Counts the same pauses as the loop (expectedLaps / 4 − 1), so the total duration equals
        // the running time after the final lap.
        val restDuration = (expectedLaps / 4 - 1).coerceAtLeast(0) * (15.0 + (index % 4) * 10.0)
        val totalStrokes = laps.sumOf { it.strokeCount!! }
        val heartRates = laps.mapNotNull(SwimLap::averageHeartRateBpm)
        // The overall pace includes rest time, while the swimming pace and the cadence use only
        // active lap time.
        val workout = WorkoutSummary(
            id = "sim-v1-$index",
            startDate = today.minusDays((index * 3 + 1).toLong()).atTime(7 + index % 3, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            durationSeconds = activeDuration + restDuration,
            distanceMeters = distanceMeters,
            poolLengthMeters = poolLengthMeters,
            lapCount = expectedLaps,
            averageHeartRateBpm = heartRates.takeIf { it.isNotEmpty() }?.average(),
            caloriesKcal = distanceMeters * 0.27,
            strokeCount = totalStrokes,
            averagePaceSecondsPer100m = ((activeDuration + restDuration) / distanceMeters) * 100.0,
            averageSwolfScore = laps.map { it.swolfScore!! }.average(),
            schemaVersion = "simulation-v1",
            swimmingPaceSecondsPer100m = (activeDuration / distanceMeters) * 100.0,
            swimmingCadencePerMinute = totalStrokes / activeDuration * 60.0,
            swimmingMetricCoverage = 1.0,
            strokeStyles = laps.mapNotNull(SwimLap::strokeStyle).distinct(),
        )
        WorkoutReport(
            workout = workout,
            analysis = WorkoutAnalysis(
                source = "LAP_ANALYSIS",
                laps = laps,
                lapSummary = LapAnalysisSummary(
                    lapDurationSeconds = activeDuration,
                    nonLapDurationSeconds = restDuration,
                    fastestLapSequence = laps.minBy(SwimLap::durationSeconds).sequence,
                    lowestSwolfLapSequence = laps.minBy { it.swolfScore!! }.sequence,
                    heartRateCoveredLapCount = heartRates.size,
                    distanceAndStrokeMatchedLapCount = expectedLaps,
                ),
            ),
        )
    }
}
