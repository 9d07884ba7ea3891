/*
 * Stores, loads and clears workout reports per email, loading by report id.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WorkoutReport

interface WorkoutReportStoring {
    fun clear(email: String)
    fun load(email: String, id: String): WorkoutReport?
    fun save(email: String, report: WorkoutReport)
}
