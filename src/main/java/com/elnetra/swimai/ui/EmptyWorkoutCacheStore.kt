/*
 * No-op workout cache: saves and clears are ignored, and load returns null for any email.
 */
package com.elnetra.swimai.ui

object EmptyWorkoutCacheStore : WorkoutCacheStoring {
  override fun load(email: String): WorkoutCacheSnapshot? = null
  override fun save(email: String, snapshot: WorkoutCacheSnapshot) = Unit
  override fun clear(email: String) = Unit
}
