/*
 * Keeps one encoded workout snapshot per account email in a private SharedPreferences file. Each
 * entry is keyed by WorkoutCacheKey.forEmail. Because load, save and clear all derive the key the
 * same way, they address the same entry. On construction, unless allowSimulated is true, every
 * stored string that decodes is rewritten without simulated workouts. Values that are not strings,
 * or whose decoding gives null, are left as they are.
 */
package com.elnetra.swimai.ui

import android.content.Context

/**
 * Production snapshot store based on SharedPreferences.
 *
 * Unless simulated workouts are allowed, stored snapshots are stripped of
 * simulated workouts on creation.
 */
class SharedPreferencesWorkoutCacheStore(
    context: Context,
    private val allowSimulated: Boolean = false
) : WorkoutCacheStoring {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    init {
        if (!allowSimulated) {
            val editor = preferences.edit()
            preferences.all.forEach { (key, value) ->
                (value as? String)
                    ?.let(WorkoutCacheCodec::decode)
                    ?.let { snapshot ->
                        val sanitized = snapshot.withoutSimulatedWorkouts()
                        // Only snapshots that actually lost workouts are re-encoded, so entries
                        // without simulated workouts are never rewritten.
                        if (sanitized != snapshot) {
                            editor.putString(key, WorkoutCacheCodec.encode(sanitized))
                        }
                    }
            }
            // All rewrites go through one editor and are committed asynchronously in a single
            // apply after the scan.
            editor.apply()
        }
    }

    override fun load(email: String): WorkoutCacheSnapshot? {
        // Returns null when nothing is stored under the email's key, without calling the codec.
        return preferences.getString(WorkoutCacheKey.forEmail(email), null)
            ?.let(WorkoutCacheCodec::decode)
    }

    override fun save(email: String, snapshot: WorkoutCacheSnapshot) {
        preferences.edit()
            .putString(
                WorkoutCacheKey.forEmail(email),
                WorkoutCacheCodec.encode(snapshot)
            )
            .apply()
    }

    override fun clear(email: String) {
        preferences.edit()
            .remove(WorkoutCacheKey.forEmail(email))
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "workout-snapshots"
    }
}
