/*
 * Converts a WorkoutReport to a JSON string and back so a report can be stored as text. encode
 * writes the workout (through WorkoutCacheCodec), the analysis source, each lap and the optional
 * lap summary into one object. decode reads the same key names back, so both methods must change
 * together. Optional numbers go through the private number helper, so an absent key and a JSON
 * null both decode as null.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.LapAnalysisSummary
import com.elnetra.swimai.network.SwimLap
import com.elnetra.swimai.network.WorkoutAnalysis
import com.elnetra.swimai.network.WorkoutReport
import org.json.JSONArray
import org.json.JSONObject

object WorkoutReportCodec {
    fun encode(report: WorkoutReport): String = JSONObject().apply {
        // The timestamp is written for the cache, but decode never reads it, so it does not come
        // back in the rebuilt report.
        put("cachedAt", System.currentTimeMillis())
        put("workout", WorkoutCacheCodec.workout(report.workout))
        put("source", report.analysis.source)
        // org.json drops a key whose value is null, so a lap with no stroke count has no
        // strokeCount key, and decode reads that back as null.
        put("laps", JSONArray(report.analysis.laps.map { lap -> JSONObject().apply {
            put("startOffsetSeconds", lap.startOffsetSeconds)
            put("sequence", lap.sequence)
            put("durationSeconds", lap.durationSeconds)
            put("strokeStyle", lap.strokeStyle)
            put("distanceMeters", lap.distanceMeters)
            put("strokeCount", lap.strokeCount)
            put("swolfScore", lap.swolfScore)
            put("averageHeartRateBpm", lap.averageHeartRateBpm)
        } }))
        // The summary key is written only when a summary exists; decode turns its absence into a
        // null lapSummary.
        report.analysis.lapSummary?.let { summary -> put("summary", JSONObject().apply {
            put("lapDurationSeconds", summary.lapDurationSeconds)
            put("nonLapDurationSeconds", summary.nonLapDurationSeconds)
            put("fastestLapSequence", summary.fastestLapSequence)
            put("lowestSwolfLapSequence", summary.lowestSwolfLapSequence)
            put("heartRateCoveredLapCount", summary.heartRateCoveredLapCount)
            put("distanceAndStrokeMatchedLapCount", summary.distanceAndStrokeMatchedLapCount)
        }) }
    }.toString()

    /** Returns null when [raw] cannot be parsed into a report. */
    fun decode(raw: String): WorkoutReport? = runCatching {
        // Malformed JSON, or a missing workout, laps, source, sequence or durationSeconds, throws
        // here or below; runCatching turns that into null rather than a partial report.
        val json = JSONObject(raw)
        val workoutJson = json.getJSONObject("workout")
        val lapsJson = json.getJSONArray("laps")
        val summaryJson = json.optJSONObject("summary")
        WorkoutReport(
            workout = WorkoutCacheCodec.workout(workoutJson),
            analysis = WorkoutAnalysis(
                source = json.getString("source"),
                laps = (0 until lapsJson.length()).map { index -> lapsJson.getJSONObject(index).run {
                    SwimLap(
                        sequence = getInt("sequence"),
                        durationSeconds = getDouble("durationSeconds"),
                        strokeStyle = if (has("strokeStyle") && !isNull("strokeStyle")) getString("strokeStyle") else null,
                        distanceMeters = number("distanceMeters"),
                        strokeCount = number("strokeCount"),
                        swolfScore = number("swolfScore"),
                        averageHeartRateBpm = number("averageHeartRateBpm"),
                        startOffsetSeconds = number("startOffsetSeconds"),
                    )
                } },
                lapSummary = summaryJson?.let {
                    // Counts are read as doubles and then truncated: a stored 3 comes back as 3.0
                    // and then 3.
                    LapAnalysisSummary(
                        lapDurationSeconds = it.number("lapDurationSeconds"),
                        nonLapDurationSeconds = it.number("nonLapDurationSeconds"),
                        fastestLapSequence = it.number("fastestLapSequence")?.toInt(),
                        lowestSwolfLapSequence = it.number("lowestSwolfLapSequence")?.toInt(),
                        heartRateCoveredLapCount = it.number("heartRateCoveredLapCount")?.toInt(),
                        distanceAndStrokeMatchedLapCount = it.number("distanceAndStrokeMatchedLapCount")?.toInt(),
                    )
                },
            ),
        )
    }.getOrNull()

    /**
     * has alone is not enough, because a key set to JSON null still exists and getDouble on it
     * would throw.
     */
    private fun JSONObject.number(key: String): Double? = if (has(key) && !isNull(key)) getDouble(key) else null
}
