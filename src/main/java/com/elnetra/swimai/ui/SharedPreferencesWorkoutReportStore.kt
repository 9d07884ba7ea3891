/*
 * Stores one encoded WorkoutReport per user and workout in a private SharedPreferences file. The
 * key is the email's cache key, a colon, and the workout id passed through the same key function.
 * Construction, unless allowSimulated is true, removes every entry whose decoded report holds a
 * simulated workout. save writes a report and trims that user's older entries by their stored
 * cachedAt value. clear drops every key under the user's prefix.
 */
package com.elnetra.swimai.ui

import android.content.Context
import com.elnetra.swimai.network.WorkoutReport
import com.elnetra.swimai.network.WorkoutSummary
import org.json.JSONObject

/**
 * Minimal SharedPreferences-backed report store for the workout detail page.
 *
 * Reports are stored one key per workout report.
 */
class SharedPreferencesWorkoutReportStore(
    context: Context,
    private val allowSimulated: Boolean = false
) : WorkoutReportStoring {
    private val preferences = context.applicationContext.getSharedPreferences(
        "workout-reports-v1",
        Context.MODE_PRIVATE
    )

    init {
        if (!allowSimulated) {
            val editor = preferences.edit()
            preferences.all.forEach { (key, value) ->
                (value as? String)
                    ?.let(WorkoutReportCodec::decode)
                    ?.workout
                    ?.takeIf(WorkoutSummary::isSimulatedWorkout)
                    ?.let { editor.remove(key) }
            }
            editor.apply()
        }
    }

    /**
     * The trailing colon ends the user part, so prefix matching in save and clear only sees keys
     * built by key().
     */
    private fun prefix(email: String): String {
        return "${WorkoutCacheKey.forEmail(email)}:"
    }

    private fun key(email: String, id: String): String {
        return "${prefix(email)}${WorkoutCacheKey.forEmail(id)}"
    }

    override fun load(email: String, id: String): WorkoutReport? {
        val raw = preferences.getString(key(email, id), null) ?: return null
        val decoded = WorkoutReportCodec.decode(raw) ?: return null
        // A stored report whose workout id differs from the requested id is treated as absent.
        return decoded.takeIf { it.workout.id == id }
    }

    override fun save(email: String, report: WorkoutReport) {
        // This key is excluded from trimming below, so the report being written cannot be removed
        // by the same editor.
        val storageKey = key(email, report.workout.id)
        val editor = preferences.edit().putString(storageKey, WorkoutReportCodec.encode(report))
        // Keep at most 50 reports per user, dropping the oldest by cachedAt.
        val cachedKeys = preferences.all.entries
            .filter { it.key.startsWith(prefix(email)) && it.key != storageKey }
            .map { entry ->
                val cachedAt = runCatching { JSONObject(entry.value as String).optLong("cachedAt", 0L) }
                    .getOrDefault(0L)
                // A value that is not a string, or not JSON, falls back to 0 inside runCatching,
                // so it sorts as oldest.
                entry.key to cachedAt
            }
            .sortedByDescending { it.second }
        // Sorted newest first, so drop(49) removes the rest: with 60 other reports, the 11 oldest
        // go, leaving 49 plus the new one.
        cachedKeys
            .drop(49)
            .forEach { (key, _) -> editor.remove(key) }
        editor.apply()
    }

    override fun clear(email: String) {
        val editor = preferences.edit()
        preferences.all.keys
            .filter { it.startsWith(prefix(email)) }
            .forEach(editor::remove)
        // Removes every report for the user in one asynchronous commit.
        editor.apply()
    }
}
