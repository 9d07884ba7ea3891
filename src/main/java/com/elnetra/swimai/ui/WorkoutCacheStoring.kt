/*
 * Lets callers load, save and clear workout cache snapshots, keyed by email.
 */
package com.elnetra.swimai.ui

interface WorkoutCacheStoring {
    fun load(email: String): WorkoutCacheSnapshot?
    fun save(email: String, snapshot: WorkoutCacheSnapshot)
    fun clear(email: String)
}
