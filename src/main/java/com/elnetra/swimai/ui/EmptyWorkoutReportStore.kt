/*
 * No-op report store that ignores saves and clears and returns null for every email and report id.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WorkoutReport

object EmptyWorkoutReportStore : WorkoutReportStoring {
  override fun load(email: String, id: String): WorkoutReport? = null
  override fun save(email: String, report: WorkoutReport) = Unit
  override fun clear(email: String) = Unit
}
