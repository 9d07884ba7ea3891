/*
 * Turns swim metrics into US-locale display strings, with fixed fallback text wherever a value is
 * null.
 */
package com.elnetra.swimai

import java.util.Locale

object WorkoutFormatter {
    fun distance(meters: Double?): String = meters?.let { "%,.0f m".format(Locale.US, it) } ?: "Distance unavailable"
    fun duration(seconds: Double): String {
        val minutes = (seconds / 60).toInt()
        // Hours appear only above 60 minutes: 3600 s gives "60 min", 3660 s gives "1 h 1 min".
        return if (minutes > 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
    }
    fun clock(seconds: Double): String = seconds.toInt().coerceAtLeast(0).let { "%d:%02d".format(Locale.US, it / 60, it % 60) }
    /**
     * Fractions are truncated, so 95.7 gives "1:35 /100 m".
     */
    fun pace(secondsPer100m: Double?): String = secondsPer100m?.toInt()?.let { "%d:%02d /100 m".format(Locale.US, it / 60, it % 60) } ?: "Pace unavailable"
    fun count(value: Double?): String = value?.let { "%,.0f".format(Locale.US, it) } ?: "Unavailable"
    fun score(value: Double?): String = value?.let { "%.0f".format(Locale.US, it) } ?: "Unavailable"
}
