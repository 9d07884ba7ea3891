/*
 * Wraps one lap with pace, cadence and distance-per-stroke values that may be null, and forwards
 * its SWOLF and heart rate.
 */
package com.elnetra.swimai

import com.elnetra.swimai.network.SwimLap

data class LapMetrics(
    val lap: SwimLap,
    val paceSecondsPer100m: Double?,
    val cadencePerMinute: Double?,
    val distancePerStrokeMeters: Double?,
) {
    val swolfScore: Double? get() = lap.swolfScore
    val heartRateBpm: Double? get() = lap.averageHeartRateBpm
}
