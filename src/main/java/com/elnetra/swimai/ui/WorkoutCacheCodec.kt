/*
 * Converts a WorkoutCacheSnapshot to a JSON string and back with org.json. encode builds a root
 * object holding the save time, the owner id and an array of workouts, and adds the pairing status
 * only when it is present. decode reverses this and returns null rather than throwing. Each
 * workout and pairing status has one overload per direction, and both overloads must use the same
 * keys. Optional fields that are null are left out on write, and they read back as null when
 * absent.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WatchPairingStatus
import com.elnetra.swimai.network.WorkoutSummary
import org.json.JSONArray
import org.json.JSONObject

internal object WorkoutCacheCodec {
    fun encode(snapshot: WorkoutCacheSnapshot): String =
        JSONObject().apply {
            put("savedAtEpochMs", snapshot.savedAtEpochMs)
            put("ownerUserId", snapshot.ownerUserId)
            put("workouts", JSONArray(snapshot.workouts.map(::workout)))
            snapshot.watchPairingStatus?.let { put("watchPairingStatus", watchPairingStatus(it)) }
        }.toString()

    /**
     * runCatching turns any failure into null, so one bad workout discards the whole snapshot.
     * Failures include unparsable text, a missing workouts array or savedAtEpochMs, and a required
     * workout key that is absent.
     */
    fun decode(raw: String): WorkoutCacheSnapshot? = runCatching {
        val root = JSONObject(raw)
        val workouts = root.getJSONArray("workouts").let { array ->
            List(array.length()) { index -> workout(array.getJSONObject(index)) }
        }
        WorkoutCacheSnapshot(
            workouts = workouts,
            watchPairingStatus = optionalObject(root, "watchPairingStatus")?.let(::watchPairingStatus),
            savedAtEpochMs = root.getLong("savedAtEpochMs"),
            ownerUserId = root.optString("ownerUserId"),
        )
    }.getOrNull()

    /**
     * The fields written with put are required by the reader. The optional fields are skipped when
     * null, so their keys simply do not appear.
     */
    internal fun workout(value: WorkoutSummary): JSONObject = JSONObject().apply {
        put("id", value.id)
        put("startDate", value.startDate)
        put("durationSeconds", value.durationSeconds)
        putOptional("distanceMeters", value.distanceMeters)
        putOptional("poolLengthMeters", value.poolLengthMeters)
        putOptional("lapCount", value.lapCount)
        putOptional("averageHeartRateBpm", value.averageHeartRateBpm)
        putOptional("caloriesKcal", value.caloriesKcal)
        putOptional("strokeCount", value.strokeCount)
        putOptional("averagePaceSecondsPer100m", value.averagePaceSecondsPer100m)
        putOptional("swimmingPaceSecondsPer100m", value.swimmingPaceSecondsPer100m)
        putOptional("swimmingCadencePerMinute", value.swimmingCadencePerMinute)
        putOptional("swimmingMetricCoverage", value.swimmingMetricCoverage)
        putOptional("averageSwolfScore", value.averageSwolfScore)
        put("schemaVersion", value.schemaVersion)
        put("strokeStyles", JSONArray(value.strokeStyles))
    }

    /**
     * The keys id, startDate, durationSeconds and schemaVersion are required, and a missing one
     * throws, which decode turns into null. For example, an object without lapCount decodes with
     * lapCount = null, and one without strokeStyles gets an empty list.
     */
    internal fun workout(value: JSONObject): WorkoutSummary = WorkoutSummary(
        id = value.getString("id"),
        startDate = value.getLong("startDate"),
        durationSeconds = value.getDouble("durationSeconds"),
        distanceMeters = value.optionalDouble("distanceMeters"),
        poolLengthMeters = value.optionalDouble("poolLengthMeters"),
        lapCount = value.optionalInt("lapCount"),
        averageHeartRateBpm = value.optionalDouble("averageHeartRateBpm"),
        caloriesKcal = value.optionalDouble("caloriesKcal"),
        strokeCount = value.optionalDouble("strokeCount"),
        averagePaceSecondsPer100m = value.optionalDouble("averagePaceSecondsPer100m"),
        swimmingPaceSecondsPer100m = value.optionalDouble("swimmingPaceSecondsPer100m"),
        swimmingCadencePerMinute = value.optionalDouble("swimmingCadencePerMinute"),
        swimmingMetricCoverage = value.optionalDouble("swimmingMetricCoverage"),
        averageSwolfScore = value.optionalDouble("averageSwolfScore"),
        schemaVersion = value.getString("schemaVersion"),
        strokeStyles = value.optJSONArray("strokeStyles")?.let { array ->
            List(array.length()) { array.getString(it) }
        } ?: emptyList(),
    )

    private fun watchPairingStatus(value: WatchPairingStatus): JSONObject = JSONObject().apply {
        put("isPaired", value.isPaired)
        putOptional("pairedAt", value.pairedAt)
        putOptional("deviceName", value.deviceName)
        putOptional("batteryPercent", value.batteryPercent)
        putOptional("batteryUpdatedAt", value.batteryUpdatedAt)
    }

    private fun watchPairingStatus(value: JSONObject): WatchPairingStatus = WatchPairingStatus(
        isPaired = value.getBoolean("isPaired"),
        pairedAt = value.optionalLong("pairedAt"),
        deviceName = value.optionalString("deviceName"),
        batteryPercent = value.optionalInt("batteryPercent"),
        batteryUpdatedAt = value.optionalLong("batteryUpdatedAt"),
    )

    /**
     * A null value writes no key at all, so the matching optional reader later sees has(name) as
     * false and returns null.
     */
    private fun JSONObject.putOptional(name: String, value: Any?) {
        if (value != null) put(name, value)
    }

    /**
     * Both checks are needed. has alone would pass a key holding JSON null, and getJSONObject
     * would then throw.
     */
    private fun optionalObject(obj: JSONObject, name: String): JSONObject? =
        if (obj.has(name) && !obj.isNull(name)) obj.getJSONObject(name) else null

    /**
     * These readers return null both for a missing key and for JSON null, and otherwise use the
     * strict getter, which throws on an incompatible type.
     */
    private fun JSONObject.optionalString(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun JSONObject.optionalDouble(name: String): Double? =
        if (has(name) && !isNull(name)) getDouble(name) else null

    private fun JSONObject.optionalInt(name: String): Int? =
        if (has(name) && !isNull(name)) getInt(name) else null

    private fun JSONObject.optionalLong(name: String): Long? =
        if (has(name) && !isNull(name)) getLong(name) else null
}
