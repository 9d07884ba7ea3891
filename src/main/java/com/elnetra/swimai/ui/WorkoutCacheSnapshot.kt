/*
 * Holds one cached state: workouts, an optional watch pairing status, the save time in epoch
 * milliseconds, and an owner id.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.WatchPairingStatus
import com.elnetra.swimai.network.WorkoutSummary

data class WorkoutCacheSnapshot(
    val workouts: List<WorkoutSummary>,
    val watchPairingStatus: WatchPairingStatus?,
    val savedAtEpochMs: Long,
    val ownerUserId: String = "",
)
