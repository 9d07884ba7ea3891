/*
 * Holds one swim workout's timing, totals and averages, tagged with a schema version. Most metrics
 * are nullable, and the last four swimming fields default to null or an empty list, so callers can
 * leave them out.
 */
package com.elnetra.swimai.network

data class WorkoutSummary(
    val id: String,
    val startDate: Long,
    val durationSeconds: Double,
    val distanceMeters: Double?,
    val poolLengthMeters: Double?,
    val lapCount: Int?,
    val averageHeartRateBpm: Double?,
    val caloriesKcal: Double?,
    val strokeCount: Double?,
    val averagePaceSecondsPer100m: Double?,
    val averageSwolfScore: Double?,
    val schemaVersion: String,
    val swimmingPaceSecondsPer100m: Double? = null,
    val swimmingCadencePerMinute: Double? = null,
    val swimmingMetricCoverage: Double? = null,
    val strokeStyles: List<String> = emptyList(),
)
