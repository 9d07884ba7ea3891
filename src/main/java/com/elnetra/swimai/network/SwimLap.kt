/*
 * Describes one lap of a workout. Sequence and duration are always present; stroke, distance,
 * SWOLF, heart-rate and start-offset values may be null.
 */
package com.elnetra.swimai.network

data class SwimLap(
    val sequence: Int,
    val durationSeconds: Double,
    val strokeStyle: String?,
    val distanceMeters: Double?,
    val strokeCount: Double?,
    val swolfScore: Double?,
    val averageHeartRateBpm: Double?,
    val startOffsetSeconds: Double? = null
)
